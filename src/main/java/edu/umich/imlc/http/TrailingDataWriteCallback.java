package edu.umich.imlc.http;

import java.io.OutputStream;

/** Writes raw data after the messages of a request. */
public interface TrailingDataWriteCallback {
	/**
	 * Writes to the request stream just after the last message. Any exception it throws reaches
	 * the caller.
	 */
	void write(OutputStream outStream) throws Exception;
}
