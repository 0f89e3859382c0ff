/*
 * Runs the Custom printer driver over a Bluetooth link whose far end is whatever
 * PrinterShadow.printer holds when the socket is opened, so each connect first installs a new
 * PrinterStandIn with the wanted printer ID. Checks read the bytes that instance has received.
 * received polls until a byte sequence appears and returns its offset, so command order is checked
 * by comparing offsets against it. Tests cover driver choice by ID, text and font commands, image
 * rows and scaling, the write timeout, and status reports.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.ICustomPrinter;
import it.custom.printer.api.android.PrinterFont;
import standin.PrinterStandIn;

/** The printer library against the printer stand-in at the far end of the Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterShadow.class)
public class PrinterTest {
    /**
     * A fixed address on the default adapter, so each driver gets a device that the registered
     * shadow handles.
     */
    static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /**
     * The printer must be set before the driver opens its socket, since the shadow wires each new
     * socket to the current PrinterShadow.printer.
     */
    private ICustomPrinter connect(int id) throws CustomException {
        PrinterShadow.printer = new PrinterStandIn(id);
        ICustomPrinter p = new CustomAndroidAPI().getPrinterDriver(device());
        p.connectPrinter();
        return p;
    }

    /** Waits until the printer has received that part, and returns where it starts. */
    private static int received(byte[] part) {
        // Fails through waitFor if the bytes never arrive; once they do, the search runs again to
        // return the offset.
        StandIns.waitFor(() -> indexOf(PrinterShadow.printer.printed(), part) >= 0);
        return indexOf(PrinterShadow.printer.printed(), part);
    }

    /**
     * Slides a window of part.length bytes over data and returns the first matching offset, or -1.
     * An empty part matches at 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        return -1;
    }

    @Test
    public void driverFollowsThePrinterId() throws Exception {
        // IDs 161 and 153 select two different driver classes; an unknown ID such as 99 makes
        // connect throw "Printer not supported".
        assertEquals("My3AndroidAPI", connect(161).getClass().getSimpleName());
        assertEquals("MyPrinterAndroidAPI", connect(153).getClass().getSimpleName());
        try {
            connect(99);
            fail();
        } catch (CustomException ex) {
            assertEquals("Printer not supported", ex.getMessage());
        }
    }

    @Test
    public void unconnectedDriverRefusesToWork() throws Exception {
        // The driver is created but connectPrinter is never called.
        PrinterShadow.printer = new PrinterStandIn(161);
        ICustomPrinter p = new CustomAndroidAPI().getPrinterDriver(device());
        try {
            p.printText("x", new PrinterFont());
            fail();
        } catch (CustomException ex) {
            assertEquals("Printer is not connected", ex.getMessage());
        }
    }

    @Test
    public void printTextSendsFontMarginAndText() throws Exception {
        for (int id : new int[] { 161, 153 }) {
            ICustomPrinter p = connect(id);
            PrinterFont font = new PrinterFont();
            font.setCharWidth(2);
            font.setCharHeight(3);
            // The commands are checked from the numbers given: the margin 300 goes out as 44, 1
            // (44 + 1×256), the width 200 as 200, 0, and the font byte 32 + 3 is width 2 times 16
            // plus height 3.
            p.printText("HOLA", 300, 200, font);
            int text = received("HOLA\n".getBytes());
            byte[] sent = PrinterShadow.printer.printed();
            assertTrue(indexOf(sent, new byte[] { 0x1D, 0x21, 32 + 3 }) < text);
            assertTrue(indexOf(sent, new byte[] { 0x1D, 0x4C, 44, 1 }) < text);
            assertTrue(indexOf(sent, new byte[] { 0x1D, 0x57, (byte) 200, 0 }) < text);
            try {
                // A margin of 500 with width 100 is refused with an "Invalid leftAlign" message
                // while the link stays usable, so close still runs.
                p.printText("x", 500, 100, font);
                fail();
            } catch (CustomException ex) {
                assertTrue(ex.getMessage().startsWith("Invalid leftAlign"));
            }
            p.close();
        }
    }

    @Test
    public void fontRefusesValuesOutOfRange() throws Exception {
        PrinterFont font = new PrinterFont();
        // Out-of-range values throw at the setter: width 8, height -1, code 1, justification 3,
        // charset 11. Code 19 is accepted and read back.
        assertThrows(CustomException.class, () -> font.setCharWidth(8));
        assertThrows(CustomException.class, () -> font.setCharHeight(-1));
        assertThrows(CustomException.class, () -> font.setCharCode(1));
        assertThrows(CustomException.class, () -> font.setJustification(3));
        assertThrows(CustomException.class, () -> font.setCharSet(11));
        font.setCharCode(19);
        assertEquals(19, font.getCharCode());
    }

    @Test
    public void printImageScalesAndSendsRows() throws Exception {
        for (int id : new int[] { 161, 153 }) {
            // A 16×4 white image with a black left column: each row is 16 dots, or 2 bytes, and
            // the first byte 0x80 sets only the bit for pixel 0.
            Bitmap img = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
            img.eraseColor(Color.WHITE);
            for (int y = 0; y < 4; y++) img.setPixel(0, y, Color.BLACK);
            ICustomPrinter p = connect(id);
            p.printImage(img, 0, ICustomPrinter.IMAGE_SCALE_NONE, 0);
            // Each of the 4 rows: ESC * b "2" W, then 2 bytes, the first pixel dark; then print.
            byte[] row = { 0x1B, 0x2A, 0x62, '2', 0x57, (byte) 0x80, 0 };
            // The four 7-byte rows must arrive back to back, 28 bytes with nothing between them.
            byte[] four = new byte[28];
            for (int i = 0; i < 4; i++) System.arraycopy(row, 0, four, 7 * i, 7);
            int rows = received(four);
            // The page length goes out before the rows: 4 rows plus 16 gives "20P".
            assertTrue(indexOf(PrinterShadow.printer.printed(), "20P".getBytes()) < rows); // page length: 4 rows + 16

            // Scaled to fit beside a 76-dot margin, the 16×4 image becomes 500 wide, so 500×4/16 =
            // 125 rows, and 125 + 16 gives "141P".
            connect(id).printImage(img, 76, ICustomPrinter.IMAGE_SCALE_TO_FIT, 0);
            received("141P".getBytes()); // 500 wide: 125 rows + 16

            // Scaled to width with a last argument of 8, each row shrinks to one byte, sent as
            // '1', and pixel 0 is still dark.
            connect(id).printImage(img, 0, ICustomPrinter.IMAGE_SCALE_TO_WIDTH, 8);
            received(new byte[] { 0x1B, 0x2A, 0x62, '1', 0x57, (byte) 0x80 });

            // Wider than the room right of the margin: cut to its 476 dots, 60 bytes a row.
            Bitmap wide = Bitmap.createBitmap(500, 1, Bitmap.Config.ARGB_8888);
            wide.eraseColor(Color.WHITE);
            // A 500-dot row at margin 100 keeps only 476 dots; 476/8 = 59.5, rounded up to 60
            // bytes, sent as "60".
            connect(id).printImage(wide, 100, ICustomPrinter.IMAGE_SCALE_NONE, 0);
            received(new byte[] { 0x1B, 0x2A, 0x62, '6', '0', 0x57 });

            // Transparent pixels are the white of the paper.
            Bitmap clear = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
            // A transparent image with one black pixel must give the same row bytes as a white
            // one.
            clear.eraseColor(Color.TRANSPARENT);
            clear.setPixel(0, 0, Color.BLACK);
            connect(id).printImage(clear, 0, ICustomPrinter.IMAGE_SCALE_NONE, 0);
            received(new byte[] { 0x1B, 0x2A, 0x62, '2', 0x57, (byte) 0x80, 0 });
        }
    }

    @Test(timeout = 10000)
    public void writeOutlastingTheWriteTimeoutFailsAndDropsTheLink() throws Exception {
        // Only the first link is wired, so the driver can read the ID at connect time, but nothing
        // reads the 4096 bytes written later and the write cannot finish.
        PrinterShadow.printer = new PrinterStandIn(161) {
            private int links;

            @Override
            public void attach(InputStream fromApp, OutputStream toApp) {
                if (links++ == 0) super.attach(fromApp, toApp); // it answers its ID, then stops reading
            }
        };
        ICustomPrinter p = new CustomAndroidAPI().getPrinterDriver(device());
        p.connectPrinter();
        long start = System.currentTimeMillis();
        try {
            // The 500 ms limit must end the call well within 2 s with "Write timeout"; the test's
            // 10 s timeout guards against a hang.
            p.writeData(new byte[4096], 500);
            fail();
        } catch (CustomException ex) {
            assertEquals("Write timeout", ex.getMessage());
        }
        assertTrue(System.currentTimeMillis() - start < 2000);
        // PrinterShadow.socket holds the last link opened, which the failed write must have
        // closed, so later calls throw.
        assertFalse(PrinterShadow.socket.isConnected());
        assertThrows(CustomException.class, p::getPrinterId);
    }

    @Test
    public void statusAndOfflineRefusal() throws Exception {
        ICustomPrinter p = connect(161);
        // Status values reported by PrinterStandIn(161): firmware "1.00", online, and 0x10 as the
        // first full-status byte.
        assertEquals(161, p.getPrinterId());
        assertEquals("1.00", p.getFirmwareVersion());
        assertTrue(p.isPrinterOnline());
        assertEquals(0x10, p.getPrinterFullStatus()[0]);
        // With two offline flags set, the low byte of the offline status is both flags OR 0x12.
        // printText then fails with one line for each condition, while raw writeData still goes
        // through.
        PrinterShadow.printer.setOffline(PrinterStandIn.COVER_OPEN | PrinterStandIn.PAPER_END);
        assertFalse(p.isPrinterOnline());
        assertEquals(PrinterStandIn.COVER_OPEN | PrinterStandIn.PAPER_END | 0x12, p.getOfflineStatus() & 0xff);
        try {
            p.printText("x", new PrinterFont());
            fail();
        } catch (CustomException ex) {
            assertEquals("Cover open\nPaper end", ex.getMessage());
        }
        p.writeData(new byte[] { 7, 8, 9 });
        received(new byte[] { 7, 8, 9 });
        assertEquals("1.01", p.getAPIVersion());
        p.setReadTimeout(500);
        assertEquals(500, p.getReadTimeout());
        p.close();
        // After close, commands report that the printer is not connected.
        try {
            p.getPrinterId();
            fail();
        } catch (CustomException ex) {
            assertEquals("Printer is not connected", ex.getMessage());
        }
    }
}
