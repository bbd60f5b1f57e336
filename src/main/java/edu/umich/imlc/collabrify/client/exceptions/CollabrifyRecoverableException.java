/*
 * Marks a failure as recoverable only by its class. Each constructor forwards unchanged to
 * CollabrifyException, so the null-to-GENERAL_ERROR rule holds here too.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * An error after which the client keeps its session state.
 */
public class CollabrifyRecoverableException extends CollabrifyException {

	public CollabrifyRecoverableException(String detailMessage) {
		super(detailMessage);
	}

	public CollabrifyRecoverableException(String detailMessage, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(detailMessage, exceptionType);
	}

	public CollabrifyRecoverableException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * With this form the type is always GENERAL_ERROR, since no type can be passed.
	 */
	public CollabrifyRecoverableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CollabrifyRecoverableException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
