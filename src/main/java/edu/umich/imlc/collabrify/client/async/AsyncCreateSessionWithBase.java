/*
 * Creates a session and sends the first base-file chunk in the same request; the shared builder in
 * AsyncConnectTask adds the chunk when it is not null. On success createSessionWithBaseDone
 * receives the same fields as a plain create, plus the chunk. From there the caller can continue
 * the upload with AsyncAddToBaseFile.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_CreateSessionWithBase;

import java.util.List;

/**
 * Class that creates a Collabrify Session with the first chunk of its base file; the rest follows
 * with {@link AsyncAddToBaseFile}.
 */
public class AsyncCreateSessionWithBase extends AsyncConnectTask<HttpRequest_CreateSessionWithBase> {

	private static final String TAG = AsyncCreateSessionWithBase.class.getSimpleName();
	/**
	 * Kept by reference, so each retry resends the same bytes and the callback receives exactly
	 * what was uploaded.
	 */
	private final byte[] initialChunk;

	public AsyncCreateSessionWithBase(ConnectInterface ci, String sessionName, String password, int participantLimit,
			byte[] initialChunk, List<String> tags, boolean startPaused, int retries) {
		super(ci, sessionName, password, tags, startPaused, participantLimit, retries);
		Utils.printMethodName(TAG);
		this.initialChunk = initialChunk;
	}

	@Override
	protected HttpRequest_CreateSessionWithBase getRequest() {
		Utils.printMethodName(TAG);
		return new HttpRequest_CreateSessionWithBase(connectInterface.baseURL(), createSessionRequest(initialChunk));
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		AsyncCreateSessionWithBase task = new AsyncCreateSessionWithBase(connectInterface, sessionName, password,
				participantLimit, initialChunk, tags, startPaused, retries);
		// As in the plain create, the task is registered with the client before dispatch, so the
		// client tracks the task that will run.
		connectInterface.setConnectSessionTask(task);
		MainThreadTaskDispatcher.dispatchAsync(task, SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_CreateSessionWithBase request) {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Response_CreateSession_PB createResponse = request.getResponseObject();
		// The clock offset is computed as in AsyncCreateSession: local time at completion minus
		// the response timestamp.
		connectInterface.createSessionWithBaseDone(createResponse.getSession(),
				createResponse.getParticipant().getParticipantId(),
				createResponse.getParticipant().getNotificationId(), password, initialChunk, startPaused,
				System.currentTimeMillis() - request.getResponseTimestamp());
	}
}
