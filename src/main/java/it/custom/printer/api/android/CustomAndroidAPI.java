package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * 
 * <b>CustomAndroidAPI</b>
 * <p>
 * The Entry Point of Custom API. In this class a Printer give the connection and creates an instance of ICustomPrinter which can manipulate Printer related operations.
 * </p>
 *  
 */
public class CustomAndroidAPI implements IBtSrvCaller{

	/**
	 * A string of its own for each instance (a literal would be interned and shared), so a notify
	 * wakes only the waits of this instance.
	 */
	private String lock;
	private BluetoothDevice btDevice;
	private BluetoothServices btService;
	private long timeoutBT;

	/**
	 * Holds MSG_OPR_STARTED, MSG_OPR_ENDED or MSG_OPR_ERROR. It is reset by initOprReturn and
	 * filled in through setOperationReturn.
	 */
	private int oprCode;
	private String oprMessage;

	private static final String apiVersion = "1.01";

	/**
	* Generic constructor of class.
	*/
	public CustomAndroidAPI(){
		timeoutBT = GenericConsts.CONST_TIMEOUTBT;
		lock = new String("lock");
	}

	public String getLock(){
		return lock;
	}

	/**
	* Initializes operational return values before an operation begins.
	*/
	protected void initOprReturn(){
		Log.i(GenericConsts.CONST_LOGSIGN, "Reset the Opt Return params");
		oprCode = 0;
		oprMessage = "started";
	}

	/**
	* Sets operational return values before an operation completes.
	*
	* @param statusCode status of operation ( MSG_OPR_ENDED / MSG_OPR_ERROR )
	* @param statusMessage status message
	*/
	public void setOperationReturn(int statusCode, String statusMessage){
		oprCode = statusCode;
		oprMessage = statusMessage;
	}


	/**
	 * Gets the current API version
	 *
	 * @return the current API Version
	 */
	public String getAPIVersion(){
		return apiVersion;
	}

	/**
	 * 
	 * Gets the specialized printer driver for the supplied printer.<br><br>
	 *
	 * <b>ICustomPrinter getPrinterDriver(BluetoothDevice printer)</b>
	 *
	 * <p>A BT connection is established, the printer Id is read and the appropriate driver for the printer is returned.</p>
	 * 
	 *
	 * @param printer Printer for which ICustomPrinter is needed
	 * @return ICustomPrinter object implemented specially for printer
	 * @exception CustomException Thrown if Printer is invalid or connection could not be established and printer is not supported
	 */
	public ICustomPrinter getPrinterDriver(BluetoothDevice printer) throws CustomException{

		if (printer == null)
			throw new CustomException("Invalid printer. It can not be null");

		// Up to MAX_CONNECT_ATTEMT (3) rounds of connect, identify and close. An error or a
		// missing result throws only on the last round. An unrecognized ID also leads to another
		// round.
		for (int i = 0; i < GenericConsts.MAX_CONNECT_ATTEMT; i++) {

			Log.i(GenericConsts.CONST_LOGSIGN, "Attempt: "+ i);
			synchronized (lock) {

				Log.i(GenericConsts.CONST_LOGSIGN, "Connecting: "+ printer.getAddress());
				btDevice = printer;
				if (btService != null) {
					Log.i(GenericConsts.CONST_LOGSIGN, "Disconnecting previous connection");
					btService.disconnect();
					btService = null;
				}

				btService = new BluetoothServices(this, timeoutBT);

				// Reset before connecting so that a result left from an earlier operation is not
				// taken for this one.
				initOprReturn();
				btService.connectDevice(btDevice);
				try {
					Log.i(GenericConsts.CONST_LOGSIGN, "Waiting for connection to establish");
					// wait releases lock, so another thread can report through setOperationReturn
					// and notify on the same object.
					lock.wait();
				} catch (InterruptedException stop) {
					Thread.currentThread().interrupt();
					setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Thread interrupted before operation completes");
				}

				if (oprCode == IBtSrvCaller.MSG_OPR_ENDED)
					Log.i(GenericConsts.CONST_LOGSIGN, "Connected");
			
				if (oprCode == IBtSrvCaller.MSG_OPR_ERROR){
					if (i==GenericConsts.MAX_CONNECT_ATTEMT - 1)
						throw new CustomException(oprMessage);
				}

				// If the value is still the reset value after waking, no result was reported.
				if (oprCode == IBtSrvCaller.MSG_OPR_STARTED){
					if (i==GenericConsts.MAX_CONNECT_ATTEMT - 1)
						throw new CustomException("Thread notified before operation completes");
				}

			}

			int prnId = -1;

			// The probe connection is always closed, even when the ID query fails, and a returned
			// driver receives only the device. close can throw, which ends the attempts early.
			try {
				if (oprCode == IBtSrvCaller.MSG_OPR_ENDED) {
					prnId = getPrinterId();
					Log.i(GenericConsts.CONST_LOGSIGN, "Printer Id: "+ prnId);
				}
			} finally {
				close();
			}
			
			if (prnId == My3AndroidAPI.PRINTER_ID) {
				Log.i(GenericConsts.CONST_LOGSIGN, "Going to return My3Android API");
				return new My3AndroidAPI(btDevice);
			}
			else if (prnId == 153) {
				Log.i(GenericConsts.CONST_LOGSIGN, "Going to return MyPrinterAndroid API");
				return new MyPrinterAndroidAPI(btDevice);
			}
			else
				Log.i(GenericConsts.CONST_LOGSIGN, "Printer not Recognized or Supported");

			// Half-second pause before the next attempt. An interrupt stops the attempts.
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new CustomException("Thread interrupted before operation completes");
			}
		}
		throw new CustomException("Printer not supported");
	}

	/**
	* Gets printer Id of connected printer
	*
	* @return printer Id of connected printer
	* @exception CustomException thrown if an error occurs while calling getPrinterDriver(..). 
	*/
	private int getPrinterId() throws CustomException {
		if (btService == null || btService.isDeviceClosed())
			throw new CustomException("Printer is not connected");
		else {
			synchronized (lock) {
				// Order matters: cancel, arm reading, send the ID request, then wait. Reading is
				// disarmed afterwards whatever the outcome.
				btService.writeDataToDevice(Utils.IntegerToByte(GenericCommands.CMD_CAN));
				btService.setReadData(true, 1);
				btService.writeDataToDevice(Utils.IntegerToByte(GenericCommands.CMD_GETPRNID));

				try {
					lock.wait();
				} catch (InterruptedException stop) {
					setOperationReturn(IBtSrvCaller.MSG_OPR_ERROR, "Thread interrupted before operation completes");
				}

				btService.setReadData(false, 0);

				if (oprCode == IBtSrvCaller.MSG_OPR_ENDED) {
					Log.i(GenericConsts.CONST_LOGSIGN, "Printer Id "+ oprMessage);
					// The ID arrives as decimal text. parseInt throws the unchecked
					// NumberFormatException on anything else.
					return Integer.parseInt(oprMessage);
				}
				else if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
					throw new CustomException(oprMessage);
				else if (oprCode == IBtSrvCaller.MSG_OPR_STARTED) {
					throw new CustomException("Thread notified before operation completes");
				}

				return -1;
			}
		}
	}

	/**
	* Call to free up resources. User has to call this function after completion of all the operations on printer.
	*/
	public void close() throws CustomException {
		synchronized (lock) {
			initOprReturn();
			// Only a prior getPrinterDriver call sets btService; without it there is nothing to close.
			if (btService != null)
				btService.disconnect();

			if (oprCode == IBtSrvCaller.MSG_OPR_ENDED)
				Log.i(GenericConsts.CONST_LOGSIGN, "Connection closed");

			if (oprCode == IBtSrvCaller.MSG_OPR_ERROR)
				throw new CustomException(oprMessage);
		}
	}
}
