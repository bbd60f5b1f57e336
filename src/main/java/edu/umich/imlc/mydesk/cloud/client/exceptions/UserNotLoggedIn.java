package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * No user is logged in.
 */
@SuppressWarnings("serial")
public class UserNotLoggedIn extends Exception_DS {

	/**
	 * Thrown locally by checkIfLoggedIn, or when the cloud's exception header names
	 * UserNotLoggedIn.
	 */
	public UserNotLoggedIn(String message) {
		super(message);
	}
}
