/*
 * Recoverable failure of a prevent-further-joins request. It adds no fields, and each of its five
 * constructors forwards its arguments unchanged to the parent, so handlers can catch this
 * operation's failures by type alone.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * Exception reported when a prevent further joins request fails.
 *
 */
public class PreventFurtherJoinException extends CollabrifyRecoverableException {

	public PreventFurtherJoinException(String detailMessage) {
		super(detailMessage);
	}

	public PreventFurtherJoinException(String detailMessage, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(detailMessage, exceptionType);
	}

	public PreventFurtherJoinException(Throwable throwable) {
		super(throwable);
	}

	public PreventFurtherJoinException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * AsyncPreventFurtherJoin uses this form, pairing the underlying cause with the exception
	 * type.
	 */
	public PreventFurtherJoinException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
