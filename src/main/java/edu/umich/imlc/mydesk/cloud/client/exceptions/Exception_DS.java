package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The base of the failures that the MyDesk cloud reports to NetworkOps.
 */
@SuppressWarnings("serial")
public class Exception_DS extends Exception {

	/**
	 * The message is the cloud's error body, or "HTTP " and the status when the body is empty.
	 */
	public Exception_DS(String message) {
		super(message);
	}
}
