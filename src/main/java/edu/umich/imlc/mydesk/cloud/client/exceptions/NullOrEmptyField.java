package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * A name, type or form field is null or empty.
 */
@SuppressWarnings("serial")
public class NullOrEmptyField extends Exception_DS {

	/**
	 * Thrown by checkForFailure when the exception header names NullOrEmptyField.
	 */
	public NullOrEmptyField(String message) {
		super(message);
	}
}
