package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The cloud failed to do the request.
 */
@SuppressWarnings("serial")
public class SystemException extends Exception_DS {

	/**
	 * Also covers any other non-200 answer, and header names that checkForFailure does not know.
	 */
	public SystemException(String message) {
		super(message);
	}
}
