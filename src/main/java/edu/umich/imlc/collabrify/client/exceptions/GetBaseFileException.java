package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when the base file of a joined session could not be retrieved.
 */
public class GetBaseFileException extends CollabrifyUnrecoverableException {

	/**
	 * A failed base-file retrieval drops the session state. This form's type is always
	 * GENERAL_ERROR.
	 */
	public GetBaseFileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GetBaseFileException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
