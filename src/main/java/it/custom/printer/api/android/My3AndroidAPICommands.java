package it.custom.printer.api.android;

/**
* Commands Binding
*/
class My3AndroidAPICommands
{
	/**
	 * Graphic commands, sent in this order by My3AndroidAPI.printImage. SETPAGEL and SETPAGEP
	 * bracket the page length in decimal ASCII digits. MARGIN_H1 and MARGIN_H2 bracket xPosition
	 * the same way.
	 */
	public static final int[] CMD_GRAPH_SETRES = new int[] { 0x1B, 0x2A, 0x74, 0x32, 0x30, 0x34, 0x52 };		//* Set graphic resolution */
	public static final int[] CMD_GRAPH_SETPAGEL = new int[] { 0x1B, 0x26, 0x6C };								//* Set page Length */
	public static final int[] CMD_GRAPH_SETPAGEP = new int[] { 0x50 };											//* Set page custom-unit */
	public static final int[] CMD_GRAPH_COMP_DIS = new int[] { 0x1B, 0x2A, 0x62, 0x30, 0x4D };					//* Disable compression mode */
	public static final int[] CMD_GRAPH_MARGIN_H1 = new int[] { 0x1B, 0x2A, 0x70 };								//* Graphic position */
	public static final int[] CMD_GRAPH_MARGIN_H2 = new int[] { 0x58 };											//* End of graphic position */
	public static final int[] CMD_GRAPH_MARGIN_V = new int[] { 0x1B, 0x2A, 0x70, 0x31, 0x36, 0x59 };			//* Feed 16dots */
	/**
	 * Each image row is sent as SENDDATA1, the row's byte count in decimal digits, SENDDATA2, then
	 * the row bytes.
	 */
	public static final int[] CMD_GRAPH_SENDDATA1 = new int[] { 0x1B, 0x2A, 0x62 };								//* Send graphic data V*/
	public static final int[] CMD_GRAPH_SENDDATA2 = new int[] { 0x57 };										//* Send graphic data M*/
	public static final int[] CMD_GRAPH_PRINT = new int[] { 0x1B, 0x2A, 0x72, 0x42 };							//TransmitPrinter Graphic Data B - B for Bit Image */	

	/**
	 * Text commands take one trailing value byte. LALIGN and PRINTWIDTH take a low byte, then a
	 * high byte.
	 */
	public static final int[] CMD_TEXT_ITALIC = new int[] { 0x1B, 0x21 };				// +  '0 ... 127'				//* Italic */			
	public static final int[] CMD_TEXT_BOLD = new int[] { 0x1B, 0x45 };				// +  '0 ... 255' +				//* Bold */	
	public static final int[] CMD_TEXT_UNDERLINE = new int[] { 0x1B, 0x2D };			// +  '0 ... 255' +				//* Underline */												
	public static final int[] CMD_TEXT_JUSTIFICATION = new int[] { 0x1B, 0x61 };		// +  '0 ... 2' +				//* Justification */	
	public static final int[] CMD_TEXT_FONTTYPE = new int[] { 0x1B, 0x4D };			// +  '0 ... 1' +				//* Font Type: Font B */	
	public static final int[] CMD_TEXT_CHARSET = new int[] { 0x1B, 0x52 };				// +  '0 ... 255' +				//* International character set */	
	public static final int[] CMD_TEXT_FSIZE = new int[] { 0x1D, 0x21 };				// +  '0x00 ... 0xFF' +		//* Character size selection HNwW */		
	public static final int[] CMD_TEXT_LALIGN = new int[] { 0x1D, 0x4C };				// +  'nL' + 'nH' + 			//* Set left-hand margin */			
	public static final int[] CMD_TEXT_PRINTWIDTH = new int[] { 0x1D, 0x57 };			// +  'nL' + 'nH' +			//* Set print area-width */
}
