package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The user has no file with this ID.
 */
@SuppressWarnings("serial")
public class FileNotFound extends Exception_DS {

	/**
	 * Thrown by checkForFailure when the exception header names FileNotFound.
	 */
	public FileNotFound(String message) {
		super(message);
	}
}
