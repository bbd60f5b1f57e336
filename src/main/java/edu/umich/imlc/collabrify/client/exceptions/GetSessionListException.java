package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

import java.util.List;

/**
 * Exception reported when a session list request fails.
 */
public class GetSessionListException extends CollabrifyRecoverableException {

	/** The tags of the failed request. */
	public List<String> tags;

	/**
	 * tags stays null until the caller fills it in. The failure is recoverable.
	 */
	public GetSessionListException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
