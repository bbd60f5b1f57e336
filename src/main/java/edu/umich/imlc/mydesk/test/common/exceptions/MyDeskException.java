package edu.umich.imlc.mydesk.test.common.exceptions;

/**
 * A MyDesk file operation failed: the file is unknown, or the MyDesk cloud refused or could not
 * be reached.
 */
public class MyDeskException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyDeskException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as the network error, as the cause.
	 */
	public MyDeskException(String message, Throwable cause) {
		super(message, cause);
	}
}
