/*
 * Builds each text or image print job for the 576-dot printer in a byte buffer. It sends the job
 * with one writeData once a status query shows the printer online. printText puts a cancel and the
 * font, size, margin and width settings before the text and ends the job with a line feed.
 * printImage scales the bitmap, turns it into one-bit rows and wraps them in the page and raster
 * commands. Both methods check the connection and the bounds before building, so a refused call
 * sends nothing.
 */
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * The driver of the printers that answer ID 153: 576-dot paper, printing with
 * MyPrinterAndroidAPICommands. Each print job goes out as one write.
 */
final class MyPrinterAndroidAPI extends BaseAndroidAPI {
	public static final int PAPER_WIDTH = 576;

	public MyPrinterAndroidAPI(BluetoothDevice printer) {
		super(printer);
	}

	public int getPageWidth() {
		return PAPER_WIDTH;
	}

	private static void put(ByteArrayOutputStream job, byte[] bytes) {
		job.write(bytes, 0, bytes.length);
	}

	/** Sends the job if the printer is online; an offline printer refuses with its reasons. */
	private void send(ByteArrayOutputStream job) throws CustomException {
		// The status query runs before the write. A set cover-open, paper-end, feed or error bit
		// throws with the reasons joined by newlines, and no job bytes go out.
		if (!isPrinterOnline())
			throw new CustomException(getOfflineReasons());
		writeData(job.toByteArray());
	}

	public void printText(String strText, PrinterFont prnFont) throws CustomException {
		// A margin of 0 and a width of -1 print from the left edge and send no width command.
		printText(strText, 0, -1, prnFont);
	}

	public void printText(String strText, int xPosition, int prnWidth, PrinterFont font) throws CustomException {
		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");
		// A width of -1 means no print width; any other width must be 1 to 576.
		if (prnWidth != -1 && (prnWidth < 1 || prnWidth > PAPER_WIDTH))
			throw new CustomException("Permissible printWidth  1-" + PAPER_WIDTH + " pixel");
		// Math.max turns -1 into 0, so without a width only the margin itself is checked:
		// xPosition 600 fails, and 500 with width 100 fails because 600 > 576.
		if (xPosition < 0 || xPosition + Math.max(prnWidth, 0) > PAPER_WIDTH)
			throw new CustomException("Invalid leftAlign. (leftAlgin + printWidth) must be between 0-" + PAPER_WIDTH + " pixel");

		ByteArrayOutputStream job = new ByteArrayOutputStream();
		put(job, Utils.IntegerToByte(GenericCommands.CMD_CAN));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_ITALIC, font.getPrnItalic()));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_BOLD, font.getPrnEmphasized()));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_UNDERLINE, font.getUnderline()));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_JUSTIFICATION, font.getJustification()));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_FONTTYPE, font.getCharFontType()));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_CHARSET, font.getCharSet()));
		// Character size HNwW, as in My3AndroidAPI: the width in the high nibble, the height in the low one.
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_FSIZE, font.getCharWidth() * 16 + font.getCharHeight()));
		// The margin goes out as two bytes, low byte first: 300 gives 0x2C, then 0x01.
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_LALIGN, xPosition & 0xFF, xPosition >> 8));
		if (prnWidth != -1)
			put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_TEXT_PRINTWIDTH, prnWidth & 0xFF, prnWidth >> 8));
		// The text is encoded with the platform default charset.
		put(job, strText.getBytes());
		put(job, Utils.IntegerToByte(GenericCommands.CMD_LF));
		send(job);
	}

	public void printImage(Bitmap image, int xPosition, int scaleType, int newWidth) throws CustomException {
		if (image == null)
			throw new CustomException("Null image not allowed");
		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");
		if (scaleType < 0 || scaleType > 2)
			throw new CustomException("Invalid widthOption. It must be 0 / 1 / 2");
		if (xPosition < 0 || xPosition > PAPER_WIDTH - 1)
			throw new CustomException("Permissible leftAlign is between 0-575");
		// With width scaling, the new width plus the margin must fit on the 576-dot paper.
		if (scaleType == ICustomPrinter.IMAGE_SCALE_TO_WIDTH && (newWidth < 1 || xPosition + newWidth > PAPER_WIDTH))
			throw new CustomException("Invalid imgWidth/leftAlign. leftAlign + imgWidth must be between 1-576");

		int width = image.getWidth();
		// Scale to width uses newWidth, scale to fit uses the space to the right of the margin,
		// and any other type keeps the bitmap's width. The height follows the aspect ratio with
		// integer division: a 200x100 bitmap scaled to 576 gives 288 rows.
		if (scaleType == ICustomPrinter.IMAGE_SCALE_TO_WIDTH)
			width = newWidth;
		else if (scaleType == ICustomPrinter.IMAGE_SCALE_TO_FIT)
			width = PAPER_WIDTH - xPosition;
		if (width != image.getWidth())
			image = Bitmap.createScaledBitmap(image, width, width * image.getHeight() / image.getWidth(), false);
		// Rows are cut at the right edge of the paper when the kept width is wider than the space
		// left after the margin.
		width = Math.min(image.getWidth(), PAPER_WIDTH - xPosition);
		// Each row packs 8 dots into a byte, rounded up: a width of 576 gives 72 bytes and a width
		// of 100 gives 13.
		int rowBytes = (width + 7) / 8;

		ByteArrayOutputStream job = new ByteArrayOutputStream();
		put(job, Utils.IntegerToByte(GenericCommands.CMD_CAN));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_SETRES));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_SETPAGEL));
		// The page length is sent as decimal digits, the image height plus 16.
		put(job, String.valueOf(image.getHeight() + 16).getBytes());
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_SETPAGEP));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_COMP_DIS));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_MARGIN_H1));
		put(job, String.valueOf(xPosition).getBytes());
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_MARGIN_H2));
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_MARGIN_V));
		for (int h = 0; h < image.getHeight(); h++) {
			// Each line gets a new zeroed row, so only dark dots set bits.
			byte[] row = new byte[rowBytes];
			for (int w = 0; w < width; w++) {
				int pixel = image.getPixel(w, h);
				// Dark pixels (luminance under 128, over the white of the paper, so a transparent
				// pixel is white) are printed, most significant bit first.
				if (255 - Color.alpha(pixel) * (255 - (Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59 + Color.blue(pixel) * 0.11)) / 255 < 128)
					row[w / 8] |= (byte) (0x80 >> (w % 8));
			}
			// Each row goes out as the first send-data command, its byte count as decimal text,
			// the second command, then the row bytes.
			put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_SENDDATA1));
			put(job, String.valueOf(rowBytes).getBytes());
			put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_SENDDATA2));
			put(job, row);
		}
		// After all the rows, the print command sends the page out.
		put(job, Utils.IntegerToByte(MyPrinterAndroidAPICommands.CMD_GRAPH_PRINT));
		send(job);
	}
}
