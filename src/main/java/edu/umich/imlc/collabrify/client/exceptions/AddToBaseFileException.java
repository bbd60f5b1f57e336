/*
 * Unrecoverable failure while adding to a base file. Besides the parent's message, cause and type,
 * it exposes two public fields that no constructor sets, so callers must fill them after
 * construction.
 */
package edu.umich.imlc.collabrify.client.exceptions;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;

/**
 * This class represents a failure in the Add To Base File operation.
 */
public class AddToBaseFileException extends CollabrifyUnrecoverableException {

	/**
	 * Until they are assigned, baseFileChunk stays null and chunkSize stays 0.
	 */
	public byte[] baseFileChunk;
	public int chunkSize;

	public AddToBaseFileException(String detailMessage) {
		super(detailMessage);
	}

	public AddToBaseFileException(String detailMessage, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(detailMessage, exceptionType);
	}

	public AddToBaseFileException(Throwable throwable) {
		super(throwable);
	}

	public AddToBaseFileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AddToBaseFileException(Throwable e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		super(e, exceptionType);
	}

}
