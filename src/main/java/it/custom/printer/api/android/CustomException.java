package it.custom.printer.api.android;

/**
 * 
 * <b>CustomException</b>
 * <p>
 * Indicates a problem that occurred during API operations.
 * </p>
 *  
 */
public class CustomException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Generic constructor of class.
	 * @param msg a custom message.
	 */
    public CustomException(String msg) {
        super(msg);
    }
}
