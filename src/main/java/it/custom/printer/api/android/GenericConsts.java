package it.custom.printer.api.android;

class GenericConsts{

	public static final String CONST_LOGSIGN = "CUSTOM";

	public static final int CONST_TIMEOUTBT = 15000;

	//Read & Write Timeouts have constant value of 15 seconds
	public static final int CONST_TIMEOUTREAD = 15000;
	public static final int CONST_TIMEOUTWRITE = 15000;

	/**
	 * Number of connect-and-identify rounds getPrinterDriver makes before giving up.
	 */
	public static final int MAX_CONNECT_ATTEMT = 3;
}
