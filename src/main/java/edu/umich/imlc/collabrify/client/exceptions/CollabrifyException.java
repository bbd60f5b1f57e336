/*
 * Each of the five constructors leaves a non-null type, so exceptionType() never returns null. The
 * String-and-Throwable form takes no type argument and always uses GENERAL_ERROR.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * The base of every exception the Collabrify client reports. Its type tells what went wrong; it
 * is GENERAL_ERROR when no type was given.
 */
public class CollabrifyException extends Exception {

	private final CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType;

	public CollabrifyException(String detailMessage) {
		// The cast selects the (String, type) constructor; a bare null would also fit (String,
		// Throwable), and the call would not compile.
		this(detailMessage, (CollabrifyProtocolBuffer.CollabrifyExceptionType_PB) null);
	}

	public CollabrifyException(String detailMessage, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(detailMessage);
		this.exceptionType = exceptionType == null ? CollabrifyProtocolBuffer.CollabrifyExceptionType_PB.GENERAL_ERROR : exceptionType;
	}

	public CollabrifyException(Throwable throwable) {
		// Resolves to the (Throwable, type) constructor, the only one whose first parameter
		// accepts a Throwable.
		this(throwable, null);
	}

	public CollabrifyException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.exceptionType = CollabrifyProtocolBuffer.CollabrifyExceptionType_PB.GENERAL_ERROR;
	}

	public CollabrifyException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		// Exception(Throwable) uses the cause's toString() as its message.
		super(e);
		this.exceptionType = exceptionType == null ? CollabrifyProtocolBuffer.CollabrifyExceptionType_PB.GENERAL_ERROR : exceptionType;
	}

	public CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType() {
		return exceptionType;
	}
}
