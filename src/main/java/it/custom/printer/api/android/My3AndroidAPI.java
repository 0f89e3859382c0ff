/*
 * Drives the 576-dot-wide printer that reports id 161, turning bitmaps and text into this
 * printer's command bytes sent over the inherited btService connection. printImage checks its
 * arguments and the printer's online state, scales the bitmap, packs each row into one bit per
 * dot, then builds the whole graphics job in one ByteBuffer and sends it with a single write.
 * printText sends the CAN byte, then one command per font attribute, the margin, an optional print
 * width, the text and a line feed. Both methods hold the inherited lock while writing and read the
 * inherited oprCode and oprMessage afterwards.
 */
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * CustomAndroidAPI.getPrinterDriver returns this driver when the printer reports PRINTER_ID.
 */
final class My3AndroidAPI extends BaseAndroidAPI {
	public static final int PRINTER_ID = 161;
	public static final int PRINTER_RESOLUTION = 204; // 204 x 204 DPI
	public static final int PAPER_WIDTH = 576;

	/**
	 * Indexed 1 to 7 by the font's width and height; index 0 stays 0. A width index n gives n*16,
	 * which sets the high nibble of the character size byte, and a height index gives the low
	 * nibble, so width 2 and height 3 make 32+3 = 35 (0x23). An index above 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] charWidths;
	private int[] charHeights;

	public My3AndroidAPI(BluetoothDevice printer) {
		super(printer);

		charWidths = new int[8];
		charWidths[1] = 16;
		charWidths[2] = 32;
		charWidths[3] = 48;
		charWidths[4] = 64;
		charWidths[5] = 80;
		charWidths[6] = 96;
		charWidths[7] = 112;

		charHeights = new int[8];
		charHeights[1] = 1;
		charHeights[2] = 2;
		charHeights[3] = 3;
		charHeights[4] = 4;
		charHeights[5] = 5;
		charHeights[6] = 6;
		charHeights[7] = 7;
	}

	public int getPageWidth() {
		return PAPER_WIDTH;
	}

	public void printImage(Bitmap image, int xPosition, int scaleType, int newWidth) throws CustomException {
		if (image == null)
			throw new CustomException("Null image not allowed");

		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");

		if (scaleType < 0 || scaleType > 3)
			throw new CustomException("Invalid widthOption. It must be 0 / 1 / 2");

		// The left position must leave at least one dot, so 0 to 575.
		if (xPosition < 0 || xPosition > PAPER_WIDTH - 1)
			throw new CustomException("Permissible leftAlign is between 0-575");

		if (scaleType == ICustomPrinter.IMAGE_SCALE_TO_WIDTH) {
			if (newWidth < 1 || newWidth > PAPER_WIDTH) {
				throw new CustomException("Permissible imgWidth is between 1-576");
			}

			// For example, left 100 with width 476 ends at 576 and passes, but width 477 is
			// rejected.
			if (xPosition + newWidth > PAPER_WIDTH)
				throw new CustomException("Invalid imgWidth/leftAlign. leftAlign + imgWidth must be between 1-576");

		}

		// The online check runs before the lock is taken, and an offline printer fails with the
		// reasons from getOfflineReasons.
		if (this.isPrinterOnline() == false) {
			throw new CustomException(super.getOfflineReasons());
		} else {
			synchronized (lock) {
				int imgHeight;
				int imgWidth;

				Log.i(GenericConsts.CONST_LOGSIGN, "Image created: "+ image.getWidth() + " x " + image.getHeight());

				switch (scaleType) {
				case ICustomPrinter.IMAGE_SCALE_NONE:

					// An image wider than the room right of xPosition is cut to it. Rows are never
					// cut.
					if (image.getWidth() <= PAPER_WIDTH - xPosition)
						imgWidth = image.getWidth();
					else
						imgWidth = PAPER_WIDTH - xPosition;

					imgHeight = image.getHeight();
					break;
				case ICustomPrinter.IMAGE_SCALE_TO_WIDTH:
					imgWidth = newWidth;
					imgHeight = image.getHeight();

					// Keeps the aspect ratio with integer division: a 200x100 image scaled to
					// width 100 gets height 100*100/200 = 50.
					imgHeight = imgWidth * imgHeight / image.getWidth();

					image = Bitmap.createScaledBitmap(image, newWidth, imgHeight, false);

					// Sizes are read back from the scaled bitmap so that the rows packed below
					// match it.
					imgHeight = image.getHeight();
					imgWidth = image.getWidth();

					break;
				case ICustomPrinter.IMAGE_SCALE_TO_FIT:
					// True whenever the width differs from the room right of xPosition, so the
					// image is scaled up or down to fill that room exactly.
					if (image.getWidth() > PAPER_WIDTH - xPosition || image.getWidth() < PAPER_WIDTH - xPosition) {
						imgHeight = image.getHeight();
						imgWidth = PAPER_WIDTH- xPosition;

						imgHeight = imgWidth * imgHeight / image.getWidth();
	
						image = Bitmap.createScaledBitmap(image, PAPER_WIDTH - xPosition, imgHeight, false);
	
						imgHeight = image.getHeight();
						imgWidth = image.getWidth();
					} else {
						imgHeight = image.getHeight();
						imgWidth = image.getWidth();
					}
					break;
				default:
					imgHeight = image.getHeight();
					imgWidth = image.getWidth();
				}

				Log.i(GenericConsts.CONST_LOGSIGN, "Image Resized: "+ imgWidth + " x " + imgHeight);
				Log.i(GenericConsts.CONST_LOGSIGN, "Left Margin: "+ xPosition);

				// The page length is the image rows plus 16, the same number of dots that
				// CMD_GRAPH_MARGIN_V is labelled to feed.
				int pg_height = imgHeight + 16;
				// Bytes per row, rounded up: a 100-dot row needs 12 full bytes plus one for the
				// last 4 dots, 13 in all.
				int nBytesWidth = imgWidth / 8;
				if (imgWidth % 8 > 0)
					++nBytesWidth;

				int nData;
				int nBytes;
				int nposData;
				int pixel;
				int gray;
				
				// Per row: the data bytes, the 3 bytes of CMD_GRAPH_SENDDATA1 and 1 of
				// CMD_GRAPH_SENDDATA2, and the decimal digits of the count. A 576-dot row gives
				// 72+4+2 = 78. The 100 extra bytes hold the header and the closing print command.
				int dataSize = nBytesWidth + 4 + String.valueOf(nBytesWidth).length();
				int byteArrSize = dataSize * imgHeight + 100;
				
				Log.i(GenericConsts.CONST_LOGSIGN, "Total bytes of image: "+ byteArrSize);
				ByteBuffer bb = ByteBuffer.allocate(byteArrSize);
				Log.i(GenericConsts.CONST_LOGSIGN, "bytebuffer created");

				bb.put(Utils.IntegerToByte(GenericCommands.CMD_CAN));

				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_SETRES));
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_SETPAGEL));
				// Numbers such as the page length and the left position are sent as ASCII decimal
				// digits inside the commands.
				bb.put(String.valueOf(pg_height).getBytes());
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_SETPAGEP));
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_COMP_DIS));
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_MARGIN_H1));
				bb.put(String.valueOf(xPosition).getBytes());
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_MARGIN_H2));		
				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_MARGIN_V));
				Log.i(GenericConsts.CONST_LOGSIGN, "bytebuffer size:"+ bb.position());

				for (int h = 0; h < imgHeight; ++h){
					nData = 0;
					// The bit mask starts at the most significant bit, so the leftmost dot of each
					// group of 8 is bit 7.
					nposData = 128;
					nBytes = 0;
					byte[] data = new byte[nBytesWidth];

					// Pack one row into bits, MSB first; dark pixels (luminance < 128) are set
					for (int w = 0; w < imgWidth; ++w) {
						pixel = image.getPixel(w, h);
						// Gray level from 0 to 255, over the white of the paper: a transparent
						// pixel is white.
						gray = (int) (Color.red(pixel) * 0.3 + 
								Color.green(pixel) * 0.59 + 
								Color.blue(pixel) * 0.11);
						// Blends the gray with white by alpha: a black pixel at alpha 128 gives
						// 255-128*255/255 = 127, which is dark; at alpha 127 it gives 128, which
						// is not.
						gray = 255 - Color.alpha(pixel) * (255 - gray) / 255;

						if (gray < 128)
							nData = nData | nposData;

						nposData = nposData >> 1;

						// A byte is stored when its 8 bits are filled or the row ends, so for a
						// 10-dot row the last byte holds its 2 dots in the top bits (0xC0 mask).
						if (nposData == 0 || w == imgWidth - 1) {
							data[nBytes] = (byte) nData;
							++nBytes;
						}

						if (nposData == 0) {
							nposData = 128;
							nData = 0;
						}
					}

					// A zero-width image has zero-length rows, and those rows send no data
					// command.
					if (data.length > 0) {
						bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_SENDDATA1));
						bb.put(String.valueOf(nBytes).getBytes());
						bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_SENDDATA2));
						bb.put(data);
					}
				}

				bb.put(Utils.IntegerToByte(My3AndroidAPICommands.CMD_GRAPH_PRINT));
				
				Log.i(GenericConsts.CONST_LOGSIGN, "bb size: "+ bb.position());

				// The status is reset before the write, so a status still at started afterwards
				// raises nothing.
				initOprReturn();
				btService.writeDataToDevice(bb.array());
				Log.i(GenericConsts.CONST_LOGSIGN, "Image data sent");

				if (oprCode == IBtSrvCaller.MSG_OPR_ENDED)
					Log.i(GenericConsts.CONST_LOGSIGN, "Operation Ended");

				if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
					throw new CustomException(oprMessage);
			}
		}
	}

	public void printText(String strText, PrinterFont prnFont) throws CustomException {
		this.printText(strText, 0, -1, prnFont);
	}

	public void printText(String strText, int xPosition, int prnWidth, PrinterFont prinFont) throws CustomException {
		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");

		// A width of -1 means no print-width command is sent.
		if (prnWidth != -1 && (prnWidth < 1 || prnWidth > PAPER_WIDTH))
			throw new CustomException("Permissible printWidth  1-" + PAPER_WIDTH + " pixel");

		// Unlike printImage, a left position of 576 is accepted here.
		if (xPosition < 0 || xPosition > PAPER_WIDTH)
			throw new CustomException("Permissible leftAlign  0-" + PAPER_WIDTH + " pixel");

		// For example, left 500 with width 100 gives 600 and is rejected. With width -1, only the
		// left position counts.
		if (((prnWidth != -1) ? prnWidth : 0) + xPosition > PAPER_WIDTH)
			throw new CustomException("Invalid leftAlign. (leftAlgin + printWidth) must be between 0-" + PAPER_WIDTH + " pixel");

		if (this.isPrinterOnline() == false) {
			throw new CustomException(super.getOfflineReasons());
		} else {
			synchronized (lock) {
				initOprReturn();
				btService.writeDataToDevice(Utils.IntegerToByte(GenericCommands.CMD_CAN));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_ITALIC, prinFont.getPrnItalic()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_BOLD, prinFont.getPrnEmphasized()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_UNDERLINE, prinFont.getUnderline()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_JUSTIFICATION, prinFont.getJustification()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_FONTTYPE, prinFont.getCharFontType()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_CHARSET, prinFont.getCharSet()));
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_FSIZE, charHeights[prinFont.getCharHeight()] + charWidths[prinFont.getCharWidth()]));

				// The margin is sent low byte then high byte: 300 becomes 0x2C and 1.
				int iLeftAlignL = xPosition & 0xFF;
				int iLeftAlignH = xPosition >> 8;
				btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_LALIGN, iLeftAlignL, iLeftAlignH));

				if (prnWidth != -1) {
					int iprnWidthL = prnWidth & 0xFF;
					int iprnWidthH = prnWidth >> 8;
					btService.writeDataToDevice(Utils.IntegerToByte(My3AndroidAPICommands.CMD_TEXT_PRINTWIDTH, iprnWidthL, iprnWidthH));
				}
				
				// getBytes uses the platform's default charset.
				btService.writeDataToDevice(strText.getBytes());
				
				btService.writeDataToDevice(Utils.IntegerToByte(GenericCommands.CMD_LF));

				if (oprCode == IBtSrvCaller.MSG_OPR_ENDED)
					Log.i(GenericConsts.CONST_LOGSIGN, "Operation Ended");

				if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
					throw new CustomException(oprMessage);
			}
		}
	}
}
