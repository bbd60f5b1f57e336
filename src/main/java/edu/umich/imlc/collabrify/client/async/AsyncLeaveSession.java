/*
 * Sends a REMOVE_PARTICIPANT request built from the callback's credentials and current session,
 * then calls leaveSessionDone on that callback, which is also handed to the base task. A retry
 * starts a new copy of the task on SERIAL_EXECUTOR. Failures are wrapped as LeaveException and
 * keep the server's exception type.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_RemoveParticipant;

/**
 * Class that takes this client out of the current session; the session goes on.
 * 
 * ERROR: {@link LeaveException}
 */
public class AsyncLeaveSession extends AsyncSessionTask<HttpRequest_RemoveParticipant> {

	private static final String TAG = AsyncLeaveSession.class.getSimpleName();
	/**
	 * Kept so that getRequest can read credentials and retry can build a copy with the same
	 * callback.
	 */
	private final LeaveInterface li;

	public AsyncLeaveSession(LeaveInterface li, int retries) {
		super(li, retries);
		Utils.printMethodName(TAG);
		this.li = li;
	}

	@Override
	protected HttpRequest_RemoveParticipant getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_RemoveParticipant_PB.Builder builder = CollabrifyProtocolBuffer.Request_RemoveParticipant_PB.newBuilder();
		// Needs a current session: currentSession().id() throws NullPointerException if there is
		// none, and generated protobuf setters reject null strings.
		builder.setAccessToken(li.accessToken())
				.setAccountGmail(li.accountGmail())
				.setSessionId(li.currentSession().id())
				.setParticipantId(li.participantId())
				.setSessionPassword(li.sessionPassword());
		return new HttpRequest_RemoveParticipant(li.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// A new task is made because an AsyncTask instance can be executed only once.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncLeaveSession(li, retries), SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_RemoveParticipant request) {
		Utils.printMethodName(TAG);
		li.leaveSessionDone();
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		// A null type still ends as GENERAL_ERROR through the CollabrifyException constructor.
		return new LeaveException(e, type);
	}

	/**
	 * Callback for {@link AsyncLeaveSession} and {@link AsyncEndSession}.
	 */
	public interface LeaveInterface extends SessionTaskInterface {

		/** This client is out of the session. */
		void leaveSessionDone();
	}
}
