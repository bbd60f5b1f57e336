/*
 * Fetches the details of the listed participants of the current session in one request, with the
 * ids and credentials read from the callback when the task runs. Success passes the returned
 * Participant_PB list to getParticipantDone. Any failure becomes a CollabrifyRecoverableException,
 * unlike the connect tasks, whose ConnectException resets the client. Retries resend the same id
 * list on SERIAL_EXECUTOR.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetParticipant;

import java.util.List;

/**
 * Class that retrieves the details of participants of the current session.
 */
public class AsyncGetParticipant extends AsyncSessionTask<HttpRequest_GetParticipant> {

	private static final String TAG = AsyncGetParticipant.class.getSimpleName();
	private final GetParticipantInterface gpi;
	/**
	 * Its shape matches the unknown ids that CollabrifySession.onChannelConnectSynchronization
	 * returns; the list is held by reference, not copied.
	 */
	private final List<Long> participantIds;

	public AsyncGetParticipant(GetParticipantInterface gpi, List<Long> participantIds, int retries) {
		super(gpi, retries);
		Utils.printMethodName(TAG);
		this.gpi = gpi;
		this.participantIds = participantIds;
	}

	@Override
	protected HttpRequest_GetParticipant getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetParticipant_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetParticipant_PB.newBuilder();
		// The ids go in through addAll, so an empty list sends a request that names no
		// participants.
		builder.setAccessToken(gpi.accessToken())
				.setAccountGmail(gpi.accountGmail())
				.setSessionId(gpi.currentSession().id())
				.setParticipantId(gpi.participantId())
				.setSessionPassword(gpi.sessionPassword())
				.addAllRequestedParticipantId(participantIds);
		return new HttpRequest_GetParticipant(gpi.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// The retry reuses the same list reference, so a caller that changes the list after
		// dispatch changes what the retry asks for.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetParticipant(gpi, participantIds, retries), SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_GetParticipant request) {
		Utils.printMethodName(TAG);
		gpi.getParticipantDone(request.getResponseObject().getParticipantList());
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		return new CollabrifyRecoverableException(e, type);
	}

	/**
	 * Callback for {@link AsyncGetParticipant}.
	 */
	public interface GetParticipantInterface extends SessionTaskInterface {

		void getParticipantDone(List<CollabrifyProtocolBuffer.Participant_PB> participants);
	}
}
