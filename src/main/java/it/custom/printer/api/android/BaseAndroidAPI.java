package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * The base of the printer drivers: the connection, the raw I/O and the status queries that every
 * model shares. A driver is returned unconnected; connectPrinter opens it.
 */
abstract class BaseAndroidAPI implements ICustomPrinter, IBtSrvCaller {
	/** Off-line status bits (GenericCommands.CMD_GETPRNSTS2) and their reasons. */
	private static final int[] OFFLINE_BITS = { 0x04, 0x08, 0x20, 0x40 };
	private static final String[] OFFLINE_REASONS = { "Cover open", "Paper feed by FEED key", "Paper end", "Error" };

	protected final BluetoothDevice btDevice;
	protected BluetoothServices btService;
	/** A string of its own (a literal would be interned and shared with every other driver). */
	protected String lock = new String("lock");
	protected int oprCode;
	protected String oprMessage;

	protected BaseAndroidAPI(BluetoothDevice printer) {
		btDevice = printer;
	}

	public String getLock() {
		return lock;
	}

	public void setOperationReturn(int statusCode, String statusMessage) {
		oprCode = statusCode;
		oprMessage = statusMessage;
	}

	protected void initOprReturn() {
		oprCode = IBtSrvCaller.MSG_OPR_STARTED;
		oprMessage = "started";
	}

	private void checkConnected() throws CustomException {
		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");
	}

	/** Waits for the report of the operation started under the lock, and throws its error. */
	private void waitResult() throws CustomException {
		try {
			lock.wait();
		} catch (InterruptedException stop) {
			setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Thread interrupted before operation completes");
		}
		if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
			throw new CustomException(oprMessage);
		if (oprCode == IBtSrvCaller.MSG_OPR_STARTED)
			throw new CustomException("Thread notified before operation completes");
	}

	public void connectPrinter() throws CustomException {
		if (btDevice == null)
			throw new CustomException("Invalid printer. It can not be null");
		synchronized (lock) {
			if (btService != null)
				btService.disconnect();
			btService = new BluetoothServices(this, GenericConsts.CONST_TIMEOUTBT);
			initOprReturn();
			btService.connectDevice(btDevice);
			waitResult();
			Log.i(GenericConsts.CONST_LOGSIGN, "Connected");
		}
	}

	public void close() throws CustomException {
		checkConnected();
		synchronized (lock) {
			initOprReturn();
			btService.disconnect();
			if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
				throw new CustomException(oprMessage);
		}
	}

	/** Sends a query and returns the answer of count bytes, as BluetoothServices reports it. */
	private String query(int[] command, int count) throws CustomException {
		checkConnected();
		synchronized (lock) {
			initOprReturn();
			btService.clearReadBuffer();
			btService.setReadData(true, count);
			btService.writeDataToDevice(Utils.IntegerToByte(command));
			try {
				// A failed write gets no answer to wait for.
				if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
					throw new CustomException(oprMessage);
				waitResult();
			} finally {
				btService.setReadData(false, 0);
			}
			return oprMessage;
		}
	}

	public int getPrinterId() throws CustomException {
		return Integer.parseInt(query(GenericCommands.CMD_GETPRNID, 1));
	}

	/** The firmware release, four characters such as "1.00". */
	public String getFirmwareVersion() throws CustomException {
		return query(GenericCommands.CMD_GETPRNFWREL, 4);
	}

	public byte getOfflineStatus() throws CustomException {
		return (byte) Integer.parseInt(query(GenericCommands.CMD_GETPRNSTS2, 1));
	}

	/** The full status: six bytes, the first two 0x10 0x0F. */
	public byte[] getPrinterFullStatus() throws CustomException {
		return query(GenericCommands.CMD_GETPRNFULLSTS, 6).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public boolean isPrinterOnline() throws CustomException {
		int status = getOfflineStatus();
		for (int bit : OFFLINE_BITS)
			if ((status & bit) != 0) return false;
		return true;
	}

	/** The reasons the printer is off line, one a line, or "" when it is online. */
	public String getOfflineReasons() throws CustomException {
		int status = getOfflineStatus();
		StringBuilder reasons = new StringBuilder();
		for (int i = 0; i < OFFLINE_BITS.length; i++)
			if ((status & OFFLINE_BITS[i]) != 0)
				reasons.append(reasons.length() > 0 ? "\n" : "").append(OFFLINE_REASONS[i]);
		return reasons.toString();
	}

	public byte[] readData() throws CustomException {
		checkConnected();
		return btService.readData();
	}

	public void writeData(byte[] data) throws CustomException {
		checkConnected();
		synchronized (lock) {
			initOprReturn();
			btService.writeDataToDevice(data);
			if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
				throw new CustomException(oprMessage);
		}
	}

	public void writeData(byte[] data, int timeoutWrite) throws CustomException {
		setWriteTimeout(timeoutWrite);
		writeData(data);
	}

	public void setReadTimeout(int timeout) throws CustomException {
		checkConnected();
		btService.setReadTimeout(timeout);
	}

	public void setWriteTimeout(int timeout) throws CustomException {
		checkConnected();
		btService.setWriteTimeout(timeout);
	}

	public long getReadTimeout() throws CustomException {
		checkConnected();
		return btService.getReadTimeout();
	}

	public long getWriteTimeout() throws CustomException {
		checkConnected();
		return btService.getWriteTimeout();
	}

	public void clearReadBuffer() throws CustomException {
		checkConnected();
		btService.clearReadBuffer();
	}

	public String getAPIVersion() throws CustomException {
		return Release.API_RELEASE;
	}
}
