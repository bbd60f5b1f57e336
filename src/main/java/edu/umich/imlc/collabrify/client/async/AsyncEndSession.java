/*
 * Ends the current session on the server, using the callback's credentials, session id,
 * participant id and password, all read when the task runs. It shares LeaveInterface with leaving,
 * so success calls the same leaveSessionDone and a failure becomes a LeaveException. Retries
 * rebuild the task on SERIAL_EXECUTOR.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_EndSession;

/**
 * Class that ends the current session for everyone in it; only its owner may.
 * 
 * ERROR: {@link LeaveException}
 */
public class AsyncEndSession extends AsyncSessionTask<HttpRequest_EndSession> {

	private static final String TAG = AsyncEndSession.class.getSimpleName();
	private final AsyncLeaveSession.LeaveInterface li;

	public AsyncEndSession(AsyncLeaveSession.LeaveInterface li, int retries) {
		super(li, retries);
		Utils.printMethodName(TAG);
		this.li = li;
	}

	@Override
	protected HttpRequest_EndSession getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_EndSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_EndSession_PB.newBuilder();
		// currentSession must not be null when this runs, since its id goes into the request.
		builder.setAccessToken(li.accessToken())
				.setAccountGmail(li.accountGmail())
				.setSessionId(li.currentSession().id())
				.setParticipantId(li.participantId())
				.setSessionPassword(li.sessionPassword());
		return new HttpRequest_EndSession(li.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// A retry carries no state beyond the callback and the retries count, because the request
		// is rebuilt from the callback each time.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncEndSession(li, retries), SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_EndSession request) {
		Utils.printMethodName(TAG);
		// Ending and leaving look the same to the callback, which receives no response data.
		li.leaveSessionDone();
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		return new LeaveException(e, type);
	}
}
