package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when a session could not be created or joined.
 */
public class ConnectException extends CollabrifyUnrecoverableException {

	/**
	 * A failed create or join is unrecoverable, so the session state is dropped. This form's type
	 * is GENERAL_ERROR.
	 */
	public ConnectException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ConnectException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
