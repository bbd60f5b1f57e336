package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * An error after which the client drops its session state (it is reset before the listener hears of it).
 */
public class CollabrifyUnrecoverableException extends CollabrifyException {

	/**
	 * Every constructor passes straight through, and a missing type becomes GENERAL_ERROR. Catch
	 * this class to find errors after which session state is gone.
	 */
	public CollabrifyUnrecoverableException(String detailMessage) {
		super(detailMessage);
	}

	public CollabrifyUnrecoverableException(String detailMessage, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(detailMessage, exceptionType);
	}

	public CollabrifyUnrecoverableException(Throwable throwable) {
		super(throwable);
	}

	public CollabrifyUnrecoverableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CollabrifyUnrecoverableException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
