/*
 * Stand-in for the Bluetooth receipt printer (a device, played plainly): the far end of the
 * serial link. It answers the printer ID (GETPRNID), the firmware release (GETPRNFWREL), the
 * off-line status (a byte that can be set: online, cover open, paper end) and the full status,
 * and keeps everything else it was sent, so that what was printed can be read back.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterStandIn {
    public static final int COVER_OPEN = 0x04, PAPER_END = 0x20;

    private final int id;
    private volatile int offline;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public PrinterStandIn(int id) {
        this.id = id;
    }

    /** The off-line reason bits; 0 is online. */
    public void setOffline(int bits) {
        offline = bits;
    }

    /** Everything sent to the printer that was not a query. */
    public byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }

    /** Serves one connection on its own thread until the app's side goes away. */
    public void attach(final InputStream fromApp, final OutputStream toApp) {
        Thread t = new Thread(() -> {
            byte[] last = new byte[3];
            try {
                int b;
                while ((b = fromApp.read()) >= 0) {
                    last[0] = last[1];
                    last[1] = last[2];
                    last[2] = (byte) b;
                    byte[] answer = answer(last);
                    synchronized (printed) {
                        printed.write(b);
                        if (answer != null) {
                            byte[] all = printed.toByteArray();
                            printed.reset();
                            printed.write(all, 0, all.length - 3);
                        }
                    }
                    if (answer != null) {
                        toApp.write(answer);
                        toApp.flush();
                        last = new byte[3];
                    }
                }
            } catch (IOException ex) {
                // the app closed the link
            }
        }, "printer-standin");
        t.setDaemon(true);
        t.start();
    }

    private byte[] answer(byte[] q) {
        if (q[0] == 0x1D && q[1] == 0x49) {
            if (q[2] == 0x01) return new byte[] { (byte) id };
            if (q[2] == 0x03) return "1.00".getBytes();
        }
        if (q[0] == 0x10 && q[1] == 0x04) {
            if (q[2] == 0x02) return new byte[] { (byte) (0x12 | offline) };
            if (q[2] == 0x14) return new byte[] { 0x10, 0x0F, (byte) offline, 0, 0, 0 };
        }
        return null;
    }
}
