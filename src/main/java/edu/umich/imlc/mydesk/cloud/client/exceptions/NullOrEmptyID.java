package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The file ID is null or empty.
 */
@SuppressWarnings("serial")
public class NullOrEmptyID extends Exception_DS {

	/**
	 * Thrown by checkForFailure when the exception header names NullOrEmptyID.
	 */
	public NullOrEmptyID(String message) {
		super(message);
	}
}
