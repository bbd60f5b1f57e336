package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The sequence number sent is not the one the cloud holds: the file changed since it was read.
 */
@SuppressWarnings("serial")
public class SequenceMismatch extends Exception_DS {

	/**
	 * Thrown when the exception header names SequenceMismatch; MyDeskClient opens the conflict
	 * screen for it.
	 */
	public SequenceMismatch(String message) {
		super(message);
	}
}
