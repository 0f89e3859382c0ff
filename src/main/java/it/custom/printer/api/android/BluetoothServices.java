package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Bluetooth link to a printer: an RFCOMM socket on the serial-port profile. Each finished
 * operation is reported to the caller through setOperationReturn, then the caller's lock is
 * notified, as the waits of the drivers expect.
 */
class BluetoothServices {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final IBtSrvCaller caller;
	private final long timeoutBT;
	private long timeoutRead = GenericConsts.CONST_TIMEOUTREAD;
	private long timeoutWrite = GenericConsts.CONST_TIMEOUTWRITE;
	private BluetoothSocket socket;
	private OutputStream out;
	private volatile boolean closed = true;
	/** Every byte the printer sends, in order, until it is read. */
	private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
	/** The armed read, or null; a read that is disarmed before it ends reports nothing. */
	private volatile Thread reading;
	/** Writes run on one thread for the life of the link, so that each can be timed. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});

	BluetoothServices(IBtSrvCaller caller, long timeout) {
		this.caller = caller;
		this.timeoutBT = timeout;
	}

	private void report(int code, String message) {
		synchronized (caller.getLock()) {
			caller.setOperationReturn(code, message);
			caller.getLock().notifyAll();
		}
	}

	/** Connects on its own thread; a connection that fails or outlasts the timeout is an error. */
	void connectDevice(final BluetoothDevice device) {
		final Thread connecting = new Thread(new Runnable() {
			public void run() {
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					out = socket.getOutputStream();
					startReader(socket.getInputStream());
					closed = false;
					report(IBtSrvCaller.MSG_OPR_ENDED, "Connected");
				} catch (Exception ex) {
					Log.e(GenericConsts.CONST_LOGSIGN, "Connection failed: " + ex);
					report(IBtSrvCaller.MSG_OPR_ERROR, "Connection failed: " + ex.getMessage());
				}
			}
		});
		connecting.start();
		new Thread(new Runnable() {
			public void run() {
				try {
					connecting.join(timeoutBT);
				} catch (InterruptedException ignored) {
				}
				if (connecting.isAlive()) {
					disconnect();
					report(IBtSrvCaller.MSG_OPR_ERROR, "Connection timeout");
				}
			}
		}).start();
	}

	private void startReader(final InputStream in) {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					int b;
					while (true) {
						b = in.read();
						if (b < 0) break;
						received.add((byte) b);
					}
				} catch (IOException ex) {
					Log.i(GenericConsts.CONST_LOGSIGN, "Reader ended: " + ex.getMessage());
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** A write that outlasts the write timeout drops the link. */
	void writeDataToDevice(final byte[] data) {
		final OutputStream o = out;
		try {
			if (o == null) throw new IOException("Printer is not connected");
			writer.submit(new Callable<Void>() {
				public Void call() throws IOException {
					o.write(data);
					o.flush();
					return null;
				}
			}).get(timeoutWrite, TimeUnit.MILLISECONDS);
			caller.setOperationReturn(IBtSrvCaller.MSG_OPR_ENDED, "Data sent");
		} catch (TimeoutException ex) {
			disconnect();
			caller.setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Write timeout");
		} catch (Exception ex) {
			Throwable cause = ex instanceof ExecutionException ? ex.getCause() : ex;
			caller.setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Write failed: " + cause.getMessage());
		}
	}

	/**
	 * While on, the next count bytes received are reported: one byte as its decimal value (the
	 * printer ID, a status byte), more as text. No answer within the read timeout is an error.
	 */
	void setReadData(boolean on, final int count) {
		if (!on) {
			reading = null;
			return;
		}
		final Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] data = new byte[count];
				long end = System.currentTimeMillis() + timeoutRead;
				try {
					for (int i = 0; i < count; i++) {
						Byte b = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
						if (b == null) {
							if (reading == Thread.currentThread())
								report(IBtSrvCaller.MSG_OPR_ERROR, "Read timeout");
							return;
						}
						data[i] = b;
					}
				} catch (InterruptedException ex) {
					return;
				}
				if (reading == Thread.currentThread())
					report(IBtSrvCaller.MSG_OPR_ENDED, count == 1 ? String.valueOf(Utils.ByteToInteger(data[0]))
							: new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
			}
		});
		reading = t;
		t.start();
	}

	/** What the printer sent and nobody has read yet. */
	byte[] readData() {
		byte[] data = new byte[received.size()];
		for (int i = 0; i < data.length; i++) data[i] = received.poll();
		return data;
	}

	void clearReadBuffer() {
		received.clear();
	}

	void setReadTimeout(long timeout) {
		timeoutRead = timeout;
	}

	long getReadTimeout() {
		return timeoutRead;
	}

	void setWriteTimeout(long timeout) {
		timeoutWrite = timeout;
	}

	long getWriteTimeout() {
		return timeoutWrite;
	}

	void disconnect() {
		closed = true;
		reading = null;
		out = null;
		writer.shutdownNow();
		try {
			if (socket != null) socket.close();
			caller.setOperationReturn(IBtSrvCaller.MSG_OPR_ENDED, "Disconnected");
		} catch (IOException ex) {
			caller.setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Close failed: " + ex.getMessage());
		}
	}

	boolean isDeviceClosed() {
		return closed;
	}
}
