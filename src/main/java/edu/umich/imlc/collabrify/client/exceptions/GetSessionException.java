package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when a session lookup fails.
 */
public class GetSessionException extends CollabrifyRecoverableException {

	/** The id and password of the failed lookup. */
	public long sessionId;
	public String password;

	/**
	 * sessionId stays 0 and password stays null until the caller fills them in.
	 */
	public GetSessionException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
