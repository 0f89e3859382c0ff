package it.custom.printer.api.android;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * This class manages the font printed parameters.
 * <ul>
 * <li>characters dimension</li>
 * <li>Bold, italic and underlined</li>
 * <li>CharSet</li>
 * </ul>
 */
public class PrinterFont implements Serializable {

	/**
	 * All fields start at 0, so a new font has width and height 0, no emphasis, italic or
	 * underline, and left justification.
	 */
	private static final long serialVersionUID = 1L;
	private int charWidth = 0;
	private int charHeight = 0;
	private int italic = 0;
	private int emphasized = 0;
	private int underline = 0;
	private int justification = 0;
	private int charFontType = 0;
	private int charCode = 0;
	private int charSet = 0;
	/**
	 * Maps charset names to the numbers "0" to "10" as strings, the same range setCharSet accepts.
	 */
	private Hashtable<String, String> charSetMap = new Hashtable<String, String>();
	
	/**
	 * Constructor
	 */
	public PrinterFont() {
		
		charSetMap.put("USA", "0");
		charSetMap.put("FRANCE", "1");
		charSetMap.put("GERMANY", "2");
		charSetMap.put("UK", "3");
		charSetMap.put("DENMARK-1", "4");
		charSetMap.put("SWEDEN", "5");
		charSetMap.put("ITALY", "6");
		charSetMap.put("SPAIN-1", "7");
		charSetMap.put("JAPAN", "8");
		charSetMap.put("NORWAY", "9");
		charSetMap.put("DANMARK-2", "10");
	}

	/**
	 * Returns the Character width
	 * 
	 * @return the character width.
	 */
	public int getCharWidth() {
		return charWidth;
	}

	/**
	 * Sets the character width.
	 * 
	 * @param charWidth
	 *            the character width.
	 * @throws CustomException
	 */
	public void setCharWidth(int charWidth) throws CustomException {

		// Accepts 0 through 7 inclusive; a rejected value leaves the previous width in place.
		if (charWidth < 0 || charWidth > 7) {
			throw new CustomException("Invalid character width. It must be between 1-8");
		} else {
			this.charWidth = charWidth;
		}
	}

	/**
	 * Returns the Character height
	 * 
	 * @return the character height.
	 */
	public int getCharHeight() {
		return charHeight;
	}

	/**
	 * Sets the character height.
	 * 
	 * @param charHeight
	 *            the character height. Values must be 0 - 7
	 * @throws CustomException
	 */
	public void setCharHeight(int charHeight) throws CustomException {

		// Accepts 0 through 7 inclusive; a rejected value leaves the previous height in place.
		if (charHeight < 0 || charHeight > 7) {
			throw new CustomException("Invalid character height. It must be between 1-8");
		} else {
			this.charHeight = charHeight;
		}
	}

	/**
	 * Return boolean value for the emphasized function.
	 * 
	 * @return boolean value for the emphasized function
	 */
	public boolean getEmphasized() {
		// Any nonzero stored value reads as true.
		return ((emphasized == 0) ? false : true);
	}
	
	/**
	 * Return int value for the emphasized function.
	 * 
	 * @return int value for the emphasized function
	 */
	public int getPrnEmphasized() {
		// Raw stored value, 0 or 1, for callers that need the number rather than the flag.
		return emphasized;
	}

	/**
	 * Enables/Disables the emphasized function.
	 * 
	 * @param emphasized
	 *            true for the emphasized active, false otherwise.
	 */
	public void setEmphasized(boolean emphasized) {
		// Clear first so that passing false always stores 0.
		this.emphasized = 0;
		if (emphasized) {
			this.emphasized = 1;
		}
	}

	/**
	 * Return boolean value for the italic function.
	 * 
	 * @return boolean value for the italic function
	 */
	public boolean getItalic() {
		return ((italic == 0) ? false : true);
	}
	
	/**
	 * Return int value for the italic function.
	 * 
	 * @return int value for the italic function
	 */
	public int getPrnItalic() {
		// Returns 0 or 64, not 0 or 1, since setItalic stores 64 when enabled.
		return italic;
	}

	/**
	 * Enables/Disables the italic function.
	 * 
	 * @param italic
	 *            true for the italic active, false otherwise.
	 */
	public void setItalic(boolean italic) {
		this.italic = 0;
		if (italic) {
			// Italic is stored as 64, unlike emphasized which is stored as 1; getPrnItalic hands
			// out this value unchanged.
			this.italic = 64;
		}
	}

	/**
	 * Return the underlined option.
	 * 
	 * @return the underlined option.
	 */
	public int getUnderline() {
		return underline;
	}

	/**
	 * Sets the underlined option
	 * 
	 * @param underline
	 *            the underlined option : 0/1/2 1 = one dot thick, 2 = two dot
	 *            thick
	 * @throws CustomException
	 */
	public void setUnderline(int underline) throws CustomException {

		// On rejection the previous underline value is kept.
		if (underline < 0 || underline > 2) {
			throw new CustomException("Invalid underline option. It must be 0-2.");
		} else {
			this.underline = underline;
		}
	}

	/**
	 * Return the justification option.
	 * 
	 * @return the justification option.
	 */
	public int getJustification() {
		return justification;
	}

	/**
	 * Sets the justification option
	 * 
	 * @param justification
	 *            the justification option : 0/1/2 0 = left justified, 1 = center, 2 = right
	 * @throws CustomException
	 */
	public void setJustification(int justification) throws CustomException {

		// On rejection the previous justification is kept.
		if (justification < 0 || justification > 2) {
			throw new CustomException("Invalid justification option. It must be 0-2.");
		} else {
			this.justification = justification;
		}
	}

	/**
	 * Sets the character the font type.
	 * 
	 * @param charFontType
	 *            the font type. Values must be 0/1
	 * 
	 * @throws CustomException
	 */
	public void setCharFontType(int charFontType) throws CustomException {

		if (charFontType < 0 || charFontType > 1) {
			throw new CustomException("Permissible charFontType is 0/1");
		} else {
			this.charFontType = charFontType;
		}
	}

	/**
	 * Return the character font type
	 * 
	 * @return the character font type
	 */
	public int getCharFontType() {
		return charFontType;
	}

	/**
	 * Sets the character code.
	 * 
	 * @param charCode
	 *            the character type. Values of characters are: <br/>
	 *            0 : US-ASCII, Current Setting <br/>
	 *            2 : GB-18030<br/>
	 *            3 : BIG5<br/>
	 *            4 : KS-C 5601-1989 ( IRG-Korean Wansung )<br/>
	 *            5 : shift-JIS<br/>
	 *            19 : big5.hkscs<br/>
	 *            255 : UTF-8<br/>
	 * 
	 * @throws CustomException
	 */
	public void setCharCode(int charCode) throws CustomException {

		// Only 0, 2, 3, 4, 5, 19 and 255 pass; for example 1, 6 and 18 throw.
		if (charCode != 0 && (charCode < 2 || charCode > 5) && charCode != 19 && charCode != 255) {
			throw new CustomException("Permissible values are: 0/1/2/3/4/5/19/255");
		} else {
			this.charCode = charCode;
		}
	}
	
	/**
	 * Returns current character code
	 * 
	 * @return the current character code
	 */
	public int getCharCode() {
		return charCode;
	}

	/**
	 * Sets the CharSet.
	 * 
	 * @param charset
	 *            the char set
	 * @throws CustomException
	 */
	public void setCharSet(final int charset) throws CustomException {
		
		// Range 0 to 10 matches the values held in charSetMap.
		if ((charset < 0) || charset > 10) { 
			throw new CustomException("Permissible values are between 0-10");
		}
		else 
			this.charSet = charset;
	}
	
	/**
	 * Returns current CharSet
	 * 
	 * @return the current char set
	 */
	public int getCharSet() {		
		return charSet;	
	}
}
