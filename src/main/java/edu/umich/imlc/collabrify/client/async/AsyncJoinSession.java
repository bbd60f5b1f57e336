/*
 * Joins an existing session. getRequest builds an add-participant request from the callback
 * interface's credentials plus the stored session id and the inherited password. On success,
 * doPostExecute passes the server's session and participant details back through joinSessionDone.
 * A retry builds a fresh task, registers it with the interface, and only then dispatches it on the
 * serial executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddParticipant;

/**
 * Class that is responsible for joining to an existing Collabrify Session.
 */
public class AsyncJoinSession extends AsyncConnectTask<HttpRequest_AddParticipant>{
	
	private static final String TAG = AsyncJoinSession.class.getSimpleName();
	private final long sessionId;
	private final ConnectInterface ci;
	
	/**
	 * Explicit constructor for this class. Look {@link AsyncConnectTask} for details.
	 * @param retries count of retries before giving up
	 */
	public AsyncJoinSession(ConnectInterface connectInterface, long sessionId, String password, boolean startPaused, int retries) {
		// Only the interface, password, startPaused and retries vary; the other parent arguments
		// are fixed at null or 0. The password and startPaused values are read back as inherited
		// fields in doPostExecute and retry.
		super(connectInterface, null, password, null, startPaused, 0, retries);
		Utils.printMethodName(TAG);
		this.ci = connectInterface;
		// The session id is kept here rather than passed up, because getRequest and retry both
		// need it.
		this.sessionId = sessionId;
	}

	
	@Override
	protected void doPostExecute(HttpRequest_AddParticipant request) {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Response_AddParticipant_PB joinResponse = request.getResponseObject();
		// The last argument is the time in milliseconds since the response timestamp; for example,
		// a timestamp of 4200 read at time 5000 gives 800.
		ci.joinSessionDone(joinResponse.getSession(), 
				joinResponse.getParticipant().getParticipantId(),
				joinResponse.getParticipant().getNotificationId(), password, startPaused, System.currentTimeMillis() - request.getResponseTimestamp());

	}

	@Override
	@SuppressWarnings("unchecked")
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		final AsyncConnectTask<HttpRequest_AddParticipant> connectSessionTask = 
				new AsyncJoinSession(ci, sessionId, password, startPaused, retries);
		// The replacement task is handed to the interface before dispatch, so the interface refers
		// to the task that will actually run.
		ci.setConnectSessionTask(connectSessionTask);
		MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, SERIAL_EXECUTOR);
	}

	@Override
	protected HttpRequest_AddParticipant getRequest(){
		Utils.printMethodName(TAG);			
		final CollabrifyProtocolBuffer.Request_AddParticipant_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddParticipant_PB.newBuilder();
		builder.setAccessToken(ci.accessToken())
		.setAccountGmail(ci.accountGmail())
		.setParticipantDisplayName(ci.displayName())
		.setParticipantGmail(ci.gmail())
		.setParticipantNotificationId("")
		.setParticipantNotificationType(CollabrifyProtocolBuffer.NotificationMediumType_PB.COLLABRIFY_CLOUD_CHANNEL)
		.setSessionId(sessionId)
		.setSessionPassword(password);
		return new HttpRequest_AddParticipant(ci.baseURL(), builder.build(), true);
		
	}
}
