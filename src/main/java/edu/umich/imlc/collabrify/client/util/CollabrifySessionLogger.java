package edu.umich.imlc.collabrify.client.util;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;

import java.io.File;

/**
 * Records what happens in a session, for debugging and recovering events.
 */
public interface CollabrifySessionLogger {

	/**
	 * cleanup is meant to be the last call, since an implementation may close its output there.
	 */
	void logSessionError(Exception e);

	void logLeaveSession();

	void logEvent(CollabrifyEvent_PB event);

	void logBaseFile(File baseFile);

	void cleanup();
}
