package it.custom.printer.api.android;

import android.graphics.Bitmap;

/**
 * 
 * <b>ICustomPrinter</b>
 * <p>
 * Reference object over connected printer for which Operations are intended to be performed.
 * </p>
 *  
 */
public interface ICustomPrinter{
	/**
	 * Keeps the bitmap's size. In My3AndroidAPI rows are never scaled. An image wider than the
	 * 576-dot paper is cut to 576 minus xPosition columns: a 700-wide image at xPosition 100
	 * prints 476 columns.
	 */
	public static final int IMAGE_SCALE_NONE = 0;
	/**
	 * Scales the bitmap to the room right of xPosition and keeps its aspect ratio with integer
	 * math. In My3AndroidAPI a 300x200 image at xPosition 76 becomes 500x333. An image already
	 * exactly 500 wide is sent as is.
	 */
	public static final int IMAGE_SCALE_TO_FIT = 1;
	/**
	 * Scales to printImage's newWidth, and this is the only mode that reads it. My3AndroidAPI
	 * requires newWidth from 1 to 576 and xPosition + newWidth of at most 576, so at xPosition 100
	 * the limit is 476. A 400x100 image at width 200 becomes 200x50.
	 */
	public static final int IMAGE_SCALE_TO_WIDTH = 2;

	/**
	* Connects the associated printer. Can be used to reconnect closed connection.
	*
	* @exception CustomException thrown if printer is invalid or is not connected.
	*/
	public void connectPrinter() throws CustomException;

	/**
	* Closes the associated printer connection.
	*
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void close() throws CustomException;

	/**
	* Gets the Id of the connected printer.<br><br>
	*
	* @return printerId, Id of printer
	* @exception CustomException thrown if Printer is not connected.
	*/
	public int getPrinterId() throws CustomException;

	/**
	* Gets the Printer Firmware version<br><br>
	*
	* @return Firmware version
	* @exception CustomException thrown if Printer is not connected.
	*/
	public String getFirmwareVersion() throws CustomException;

	/**
	* Gets the Printer Off line in case of issue occurs with printer<br><br>
	*
	* @return offline status
	* @exception CustomException thrown if Printer is not connected.
	*/
	public byte getOfflineStatus() throws CustomException;

	/**
	* Gets the Printer Status (Full Printer Status)<br><br>
	*
	* @return all Printer Status
	* @exception CustomException thrown if Printer is not connected.
	*/
	public byte[] getPrinterFullStatus() throws CustomException;

	/**
	* Read the information coming from printer<br><br>
	*
	* @return Data from printer
	* @exception CustomException thrown if Printer is not connected.
	*/
	public byte[] readData() throws CustomException;

	/**
	* Write the information to printer<br><br>
	*
	* @param data Data to write to printer
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void writeData(byte[] data) throws CustomException;

	/**
	* Write the information to printer with the given write timeout<br><br>
	*
	* @param data Data to write to printer
	* @param timeoutWrite write timeout value
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void writeData(byte[] data, int timeoutWrite) throws CustomException;

	/**
	* New timeout occurs for read<br><br>
	*
	* @param timeout value
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void setReadTimeout(int timeout) throws CustomException;

	/**
	* New timeout occurs for write<br><br>
	*
	* @param timeout value
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void setWriteTimeout(int timeout) throws CustomException;

	/**
	* Gets the Printer read timeout value<br><br>
	*
	* @return read timeout value
	* @exception CustomException thrown if Printer is not connected.
	*/
	public long getReadTimeout() throws CustomException;

	/**
	* Gets the Printer write timeout value<br><br>
	*
	* @return write timeout value
	* @exception CustomException thrown if Printer is not connected.
	*/
	public long getWriteTimeout() throws CustomException;

	/**
	* Clears the internal connection buffer.<br><br>
	*
	* @exception CustomException thrown if Printer is not connected.
	*/
	public void clearReadBuffer() throws CustomException;

	/**
	* Gets the width of a printer's page (in pixel).<br><br>
	*
	* @return width of printer page
	*/
	public int getPageWidth();

	/**
	* Gets the Printer driver version.<br><br>
	*
	* @return driver version
	* @exception CustomException thrown if Printer is not connected.
	*/
	public String getAPIVersion() throws CustomException;

	/**
	* Used to identify if printer is ready to print.
	*
	* @exception CustomException thrown if Printer is not connected.
	*/
	public boolean isPrinterOnline() throws CustomException;

	/**
	* Prints a Textual Line with specified Printer Font on printer.
	*
	* @param strText Text to print
	* @param prinFont Printer Font
	* @exception CustomException Thrown if an error occurs like, specified Printer driver can not handle standard printer Fonts.
	*/
	public void printText(String strText, PrinterFont prinFont) throws CustomException;

	/**
	* Prints a Textual Line at specified X position and with specified Printer Font on printer.
	*
	* @param strText Text to print
	* @param prinFont PrinterFont
	* @param xPosition X position from start of paper on which text has to be printed
	* @param prnWidth Printing width to print the text . -1 (Default) for full page width, otherwise value between 1 and 576
	* @exception CustomException thrown if an error occurs like, specified Printer driver can not handle standard printer Fonts,
	* 							 or you are asking out of range selection or invalid xPosition and prnWidth
	*/
	public void printText(String strText, int xPosition, int prnWidth, PrinterFont prinFont) throws CustomException;

	/**
	* Prints image on printer
	*
	* @param image Bitmap
	* @param xPosition X position from start of paper on which image has to be printed.
	* @param scaleType Image scaling option. IMAGE_SCALE_NONE / IMAGE_SCALE_TO_FIT / IMAGE_SCALE_TO_WIDTH
	* @param newWidth used only if scaleType param is set to value IMAGE_SCALE_TO_WIDTH
	* @exception CustomException Thrown if an error occurs like, invalid image, position or width, or printer not connected.
	*/
	public void printImage(Bitmap image, int xPosition, int scaleType, int newWidth) throws CustomException;
}
