package edu.umich.imlc.mydesk.cloud.client.exceptions;

/**
 * The user is known but has no MyDesk account.
 */
@SuppressWarnings("serial")
public class UserHasNoMyDeskAccount extends Exception_DS {

	/**
	 * Thrown by checkForFailure when the exception header names UserHasNoMyDeskAccount.
	 */
	public UserHasNoMyDeskAccount(String message) {
		super(message);
	}
}
