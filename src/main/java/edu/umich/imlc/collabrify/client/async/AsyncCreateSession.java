/*
 * Creates a session without a base file. The create request comes from the shared builder in
 * AsyncConnectTask with no chunk. On success createSessionDone receives the session, the new
 * participant's id and notification id, the password, the start-paused flag and a clock offset.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_CreateSession;

import java.util.List;

/**
 * Class that creates a Collabrify Session; its creator becomes its owner.
 */
public class AsyncCreateSession extends AsyncConnectTask<HttpRequest_CreateSession> {

	private static final String TAG = AsyncCreateSession.class.getSimpleName();

	public AsyncCreateSession(ConnectInterface ci, String sessionName, String password, int participantLimit,
			List<String> tags, boolean startPaused, int retries) {
		super(ci, sessionName, password, tags, startPaused, participantLimit, retries);
		Utils.printMethodName(TAG);
	}

	@Override
	protected HttpRequest_CreateSession getRequest() {
		Utils.printMethodName(TAG);
		return new HttpRequest_CreateSession(connectInterface.baseURL(), createSessionRequest(null));
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		AsyncCreateSession task = new AsyncCreateSession(connectInterface, sessionName, password, participantLimit,
				tags, startPaused, retries);
		// The replacement is registered before it is dispatched, so the client already holds it
		// when it starts running.
		connectInterface.setConnectSessionTask(task);
		MainThreadTaskDispatcher.dispatchAsync(task, SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_CreateSession request) {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Response_CreateSession_PB createResponse = request.getResponseObject();
		// The last argument is local time minus the response timestamp; for example, a local clock
		// at 1,000,500 and a timestamp of 1,000,000 give 500.
		connectInterface.createSessionDone(createResponse.getSession(),
				createResponse.getParticipant().getParticipantId(),
				createResponse.getParticipant().getNotificationId(), password, startPaused,
				System.currentTimeMillis() - request.getResponseTimestamp());
	}
}
