package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;

import java.io.File;
import java.util.List;

/**
 * Receives the callbacks of a <code>CollabrifyClient</code>. Most of them come from background
 * threads; <code>onReceiveEvent</code> comes on the UI thread.
 */
public interface CollabrifyListener {

	/** A request failed; an unrecoverable error has already reset the client. */
	void onError(CollabrifyException e);

	/** An event this client broadcast was stored with the given order id. */
	void onBroadcastDone(byte[] event, long orderId, long submissionRegistrationId);

	/** The whole base file of the created session is uploaded. */
	void onBaseFileUploadComplete(long baseFileSize);

	/**
	 * Called once the requested session exists on the server; this client is its owner.
	 */
	void onSessionCreated(CollabrifySession session);

	/** The client left or ended its session. */
	void onDisconnect();

	/** The base file of the joined session has been downloaded. */
	void onBaseFileReceived(File baseFile);

	/**
	 * The sessions are the ones the server listed, one CollabrifySession for each.
	 */
	void onReceiveSessionList(List<CollabrifySession> sessions);

	/** A session was joined; maxOrderId is the order id of its last event, -1 if none. */
	void onSessionJoined(long maxOrderId, long baseFileSize);

	/**
	 * An event of the session, in order; submissionRegistrationId is the one broadcast returned if
	 * this client sent it, -1 otherwise.
	 */
	void onReceiveEvent(long orderId, int submissionRegistrationId, String eventType, byte[] data,
			long millisSinceSent);

	void onParticipantJoined(CollabrifyParticipant p);

	void onSessionEnd(long sessionId);

	void onParticipantLeft(CollabrifyParticipant p);

	/**
	 * Called once the session accepts no more participants.
	 */
	void onFurtherJoinsPrevented();
}
