package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when leaving or ending a session fails.
 */
public class LeaveException extends CollabrifyUnrecoverableException {

	/**
	 * The type is GENERAL_ERROR. This is unrecoverable, so session state is dropped.
	 */
	public LeaveException(String detailMessage) {
		super(detailMessage);
	}

	public LeaveException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
