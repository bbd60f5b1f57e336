package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetEvent;

/**
 * Class that retrieves the event after the last one retrieved (or the latest one), and asks for
 * more while the session holds newer events. A missing event ends it silently.
 */
public class AsyncGetEvent extends AsyncSessionTask<HttpRequest_GetEvent> {

	private static final String TAG = AsyncGetEvent.class.getSimpleName();
	private final GetEventInterface gei;
	private final boolean getLatest;

	public AsyncGetEvent(GetEventInterface gei, boolean getLatest, int retries) {
		super(gei, retries);
		Utils.printMethodName(TAG);
		this.gei = gei;
		this.getLatest = getLatest;
	}

	@Override
	protected HttpRequest_GetEvent getRequest() throws CollabrifyException {
		Utils.printMethodName(TAG);
		// A fetch still queued when the session was left has no event to get; it ends silently.
		if (gei.currentSession() == null) {
			// Uses the missing-event type, so this case is handled the same way as a missing event
			// and ends silently.
			throw new CollabrifyRecoverableException("not in session",
					CollabrifyProtocolBuffer.CollabrifyExceptionType_PB.NO_EVENT_WITH_ORDER_ID);
		}
		// Built when the task runs, so the order id follows the events retrieved before it.
		CollabrifyProtocolBuffer.Request_GetEvent_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetEvent_PB.newBuilder();
		builder.setAccessToken(gei.accessToken())
				.setAccountGmail(gei.accountGmail())
				.setSessionId(gei.currentSession().id())
				.setParticipantId(gei.participantId())
				.setSessionPassword(gei.sessionPassword())
				.setOrderId(gei.lastOrderId() + 1)
				.setGetLatest(getLatest);
		return new HttpRequest_GetEvent(gei.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// Stays on GET_EVENT_EXECUTOR, the queue that broadcasts also use.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetEvent(gei, getLatest, retries),
				CollabrifyClient.GET_EVENT_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_GetEvent request) {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Response_GetEvent_PB getResponse = request.getResponseObject();
		// The event is handed over first. updateOrderId runs before the check, so the check can
		// see the current order id from this response. For example, event 5 with a current id of 8
		// fetches more, while event 8 stops.
		gei.getEventDone(getResponse.getEvent());
		gei.updateOrderId(getResponse.getCurrentOrderId());
		if (getResponse.getEvent().getOrderId() < gei.currentSession().currentOrderId()) {
			gei.moreEvent();
		}
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		// Recoverable, so a failed fetch does not reset the client the way a failed connect does.
		return new CollabrifyRecoverableException(e, type);
	}

	/**
	 * Callback for {@link AsyncGetEvent}.
	 */
	public interface GetEventInterface extends SessionTaskInterface {

		/** An event was retrieved. */
		void getEventDone(CollabrifyProtocolBuffer.CollabrifyEvent_PB event);

		/** The session holds events after the one just retrieved. */
		void moreEvent();
	}
}
