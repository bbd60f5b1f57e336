package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.util.List;

/**
 * Base class of the tasks that put the client into a session: create and join.
 * 
 * ERROR: {@link ConnectException}, which resets the client.
 * @param <REQUEST_OBJECT> type of the HTTP request the task sends
 */
public abstract class AsyncConnectTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>>
		extends AsyncBaseTask<REQUEST_OBJECT> {

	private static final String TAG = AsyncConnectTask.class.getSimpleName();
	/**
	 * These fields are kept so that retry can build a task that sends the same request again.
	 */
	protected final ConnectInterface connectInterface;
	protected final String sessionName;
	protected final String password;
	protected final List<String> tags;
	protected final boolean startPaused;
	protected final int participantLimit;

	/**
	 * @param ci callback receiver
	 * @param sessionName name of the session to create (null: the server names it)
	 * @param password session password; null is treated as empty
	 * @param tags tags of the session to create
	 * @param startPaused whether events are held until resumeEvents
	 * @param participantLimit maximum number of participants of the session to create
	 * @param retries count of retries before giving up
	 */
	protected AsyncConnectTask(ConnectInterface ci, String sessionName, String password, List<String> tags,
			boolean startPaused, int participantLimit, int retries) {
		super(ci, retries);
		Utils.printMethodName(TAG);
		this.connectInterface = ci;
		this.sessionName = sessionName;
		// Sessions without a password are sent and kept with "", which the request builders accept.
		this.password = password == null ? "" : password;
		// Copied into the create request with addAllSessionTag.
		this.tags = tags;
		this.startPaused = startPaused;
		this.participantLimit = participantLimit;
	}

	/**
	 * The request that creates a session, with or without a first base file chunk.
	 */
	protected CollabrifyProtocolBuffer.Request_CreateSession_PB createSessionRequest(byte[] baseFileChunk) {
		// Shared by both create tasks so the session settings are built the same way; only the
		// base file chunk differs.
		CollabrifyProtocolBuffer.Request_CreateSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_CreateSession_PB.newBuilder();
		builder.setAccessToken(connectInterface.accessToken())
				.setAccountGmail(connectInterface.accountGmail())
				.addAllSessionTag(tags)
				.setSessionPassword(password)
				.setParticipantLimit(participantLimit)
				.setOwnerDisplayName(connectInterface.displayName())
				.setOwnerGmail(connectInterface.gmail());
		// Left unset when null, so the server picks the name.
		if (sessionName != null) {
			builder.setSessionName(sessionName);
		}
		// With no chunk, the session is created without a base file.
		if (baseFileChunk != null) {
			builder.setBaseFileChunk(ByteString.copyFrom(baseFileChunk));
		}
		return builder.build();
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		// Every connect failure maps to ConnectException whatever its type, so any failed connect
		// resets the client.
		return new ConnectException(e, type);
	}

	/**
	 * Callback for the connect tasks.
	 */
	public interface ConnectInterface extends BaseTaskInterface {

		/**
		 * timeAdjustment is the local time minus the response timestamp, in ms.
		 */
		void createSessionDone(CollabrifyProtocolBuffer.Session_PB session, long participantId, String notificationId,
				String password, boolean startPaused, long timeAdjustment);

		/**
		 * initialChunk is the chunk that went out with the create request, handed back so the
		 * upload can go on after it.
		 */
		void createSessionWithBaseDone(CollabrifyProtocolBuffer.Session_PB session, long participantId,
				String notificationId, String password, byte[] initialChunk, boolean startPaused, long timeAdjustment);

		void joinSessionDone(CollabrifyProtocolBuffer.Session_PB session, long participantId, String notificationId,
				String password, boolean startPaused, long timeAdjustment);

		/** Keeps the task now running, so the client holds the current one across retries. */
		void setConnectSessionTask(
				AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> task);
	}
}
