package edu.umich.imlc.http;

import java.io.InputStream;

/** Reads the raw data that follows the messages of a response. */
public interface TrailingDataReadCallback {
	/**
	 * Receives the response stream just after the last message. Any exception it throws reaches
	 * the caller.
	 */
	void read(InputStream inStream) throws Exception;
}
