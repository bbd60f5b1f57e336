/*
 * Opens one log file per session id in the cache directory and writes a header line. It then adds
 * a timestamped line for each event, base file, error and leave until cleanup closes the writer.
 */
package edu.umich.imlc.collabrify.client.util;

import android.content.Context;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.async.AsyncSessionTask.SessionTaskInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes one line per logged happening of a session to a log file in the app's cache directory.
 */
public class CollabrifySessionLoggerImpl implements CollabrifySessionLogger {

	private final PrintWriter out;

	public CollabrifySessionLoggerImpl(CollabrifySession session, String password, SessionTaskInterface sti,
			Context context) throws IOException {
		File file = new File(context.getCacheDir(), "session" + session.id() + ".log");
		// Append mode keeps earlier lines for the same session id, and autoflush writes each
		// println out at once. If the file cannot be opened, the constructor throws IOException.
		out = new PrintWriter(new FileWriter(file, true), true);
		// Only whether a password is set gets written, never the password itself; null and empty
		// both count as none.
		out.println(System.currentTimeMillis() + " session " + session.id() + " '" + session.name() + "' participant "
				+ sti.participantId() + (password == null || password.isEmpty() ? "" : " with password"));
	}

	@Override
	public void logSessionError(Exception e) {
		out.println(System.currentTimeMillis() + " error " + e);
	}

	@Override
	public void logLeaveSession() {
		out.println(System.currentTimeMillis() + " left");
	}

	@Override
	public void logEvent(CollabrifyEvent_PB event) {
		out.println(System.currentTimeMillis() + " event " + event.getOrderId() + " from "
				+ event.getAuthorParticipantId() + " type '" + event.getEventType() + "' "
				+ event.getPayload().size() + " bytes");
	}

	@Override
	public void logBaseFile(File baseFile) {
		// File.length() gives 0 for a file that does not exist.
		out.println(System.currentTimeMillis() + " base file " + baseFile.length() + " bytes");
	}

	@Override
	public void cleanup() {
		// PrintWriter never throws, so lines logged after this are lost silently.
		out.close();
	}
}
