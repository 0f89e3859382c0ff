package it.custom.printer.api.android;

interface IBtSrvCaller{
	public static final int MSG_OPR_ENDED = 1;
	public static final int MSG_OPR_ERROR = 2;
	/**
	 * Equals the value initOprReturn resets to, so it means no result has been reported yet.
	 */
	public static final int MSG_OPR_STARTED = 0;

	/**
	* Sets operational return values before an operation completes.
	*
	* @param statusCode status of operation ( MSG_OPR_ENDED / MSG_OPR_ERROR )
	* @param statusMessage status message
	*/
	void setOperationReturn(int statusCode, String statusMessage);

	/**
	* Returns lock for multi thread processing
	*/
	String getLock();
}
