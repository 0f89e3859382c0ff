package it.custom.printer.api.android;

/**
 * Byte sequences shared by all printer models. Utils.IntegerToByte turns them into bytes before
 * sending.
 */
class GenericCommands 
{
	/**
	 * Sent first in every print job and in the printer ID query.
	 */
	public static final int[] CMD_CAN = new int[] { 0x18 };
																												// Printer Command Description
	public static final int[] CMD_LF = new int[] { 0x0A };														// Line Feed
	public static final int[] CMD_GETPRNID = new int[] { 0x1D, 0x49, 0x01 };									//* Transmit printer model ID */
	public static final int[] CMD_GETPRNIDFF = new int[] { 0x1D, 0x49, 0xFF };									//* Call base */
	public static final int[] CMD_GETPRNFWREL = new int[] { 0x1D, 0x49, 0x03 };									//* Transmit firmware version */

	public static final int[] CMD_GETPRNSTS1 = new int[] { 0x10, 0x04, 0x01 };									//* Transmit Printer Status */
	public static final int[] CMD_GETPRNSTS2 = new int[] { 0x10, 0x04, 0x02 };									//* Transmit Off-Line Status */
	public static final int[] CMD_GETPRNFULLSTS = new int[] { 0x10, 0x04, 0x14 };								//* Transmit Full Printer Status */
}
