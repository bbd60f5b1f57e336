/*
 * Sends one event to the current session. getRequest builds the add-event message from the
 * callback's credentials and session when the task runs. doPostExecute passes the server's
 * response and the original payload to addEventDone, and a failure becomes a BroadcastException
 * tagged with the submission registration id. A retry builds a whole new task instead of reusing
 * this one.
 */
package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.ByteString;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddEvent;

/**
 * Class that broadcasts an event to the current session.
 * 
 * ERROR: {@link BroadcastException} carrying the submission registration id.
 */
public class AsyncAddEvent extends AsyncSessionTask<HttpRequest_AddEvent> {

	private static final String TAG = AsyncAddEvent.class.getSimpleName();
	private final AddEventInterface aei;
	private final byte[] payload;
	private final String eventType;
	/**
	 * Chosen by the caller and echoed both to the server and to any failure, so results and errors
	 * can be matched to the broadcast that made them.
	 */
	private final int submissionRegistrationId;

	public AsyncAddEvent(AddEventInterface aei, byte[] payload, String eventType, int submissionRegistrationId,
			int retries) {
		super(aei, retries);
		Utils.printMethodName(TAG);
		this.aei = aei;
		this.payload = payload;
		this.eventType = eventType;
		this.submissionRegistrationId = submissionRegistrationId;
	}

	@Override
	protected HttpRequest_AddEvent getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_AddEvent_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddEvent_PB.newBuilder();
		// currentSession must be set when this runs, since its id is read here;
		// ByteString.copyFrom copies the payload, so later changes to the caller's array do not
		// alter the message.
		builder.setAccessToken(aei.accessToken())
				.setAccountGmail(aei.accountGmail())
				.setSessionId(aei.currentSession().id())
				.setParticipantId(aei.participantId())
				.setSessionPassword(aei.sessionPassword())
				.setEventType(eventType)
				.setPayload(ByteString.copyFrom(payload))
				.setSubmissionRegistrationId(submissionRegistrationId);
		return new HttpRequest_AddEvent(aei.baseURL(), builder.build());
	}

	/**
	 * Builds a fresh task with the same payload, type and registration id and only a new retries
	 * count.
	 */
	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// Retries stay on the event queue that broadcasts use.
		MainThreadTaskDispatcher.dispatchAsync(
				new AsyncAddEvent(aei, payload, eventType, submissionRegistrationId, retries),
				CollabrifyClient.GET_EVENT_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_AddEvent request) {
		Utils.printMethodName(TAG);
		// The payload this task kept goes back with the response, so the callback can report the
		// event bytes together with the order id the response holds.
		aei.addEventDone(request.getResponseObject(), payload);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		BroadcastException result = new BroadcastException(e, type);
		result.submissionRegistrationId = submissionRegistrationId;
		return result;
	}

	/**
	 * Callback for {@link AsyncAddEvent}.
	 */
	public interface AddEventInterface extends SessionTaskInterface {

		/** The event was stored; the response holds its order id. */
		void addEventDone(CollabrifyProtocolBuffer.Response_AddEvent_PB response, byte[] event);
	}
}
