package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The user already has a file with this ID.
 */
@SuppressWarnings("serial")
public class FileAlreadyExist extends Exception_DS {

	/**
	 * Thrown by checkForFailure when the exception header names FileAlreadyExist.
	 */
	public FileAlreadyExist(String message) {
		super(message);
	}
}
