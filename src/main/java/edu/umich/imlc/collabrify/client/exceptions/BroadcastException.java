package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when an event could not be broadcast.
 */
public class BroadcastException extends CollabrifyRecoverableException {

	/** The submission registration id of the broadcast that failed. */
	public int submissionRegistrationId;

	/**
	 * Without a type this is GENERAL_ERROR. submissionRegistrationId stays 0 until the caller sets
	 * it.
	 */
	public BroadcastException(String detailMessage) {
		super(detailMessage);
	}

	public BroadcastException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
