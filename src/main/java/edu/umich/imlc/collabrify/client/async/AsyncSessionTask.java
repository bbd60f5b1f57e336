package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

/**
 * Base class for All Session Tasks.
 * @param <REQUEST_OBJECT> type of the HTTP request the task sends
 */
abstract public class AsyncSessionTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> extends
		AsyncBaseTask<REQUEST_OBJECT> {

	/**
	 * Unlike the subclasses' tags, this one is an instance field.
	 */
	private final String TAG = AsyncSessionTask.class.getSimpleName();
	/**
	 * Kept so the session tasks can reach the session-specific callbacks on top of the base task
	 * interface.
	 */
	private final SessionTaskInterface sti;

	/**
	 * Explicit constructor
	 * 
	 * @param sessionTaskInterface {@link SessionTaskInterface} object that implements required callbacks 
	 * @param retries count of retries before giving up
	 */
	public AsyncSessionTask(SessionTaskInterface sessionTaskInterface, int retries) {
		super(sessionTaskInterface, retries);
		this.sti = sessionTaskInterface;
	}
	
	/**
	 * Callback Interface for {@link AsyncSessionTask} tasks.
	 *
	 */
	public interface SessionTaskInterface extends BaseTaskInterface {
	
		/**
		 * Implementation should return {@link CollabrifySession} object representing the current session.
		 * @return the current session
		 */
		CollabrifySession currentSession();
		
		/**
		 * Implementation should return the order id of the last made request.
		 * @return the last order id
		 */
		long lastOrderId();
		
		/**
		 * Implementation should return the Participant ID of the current participant.
		 * @return the participant id
		 */
		long participantId();
		
		/**
		 * Implementation should return the Session password.
		 * @return the session password
		 */
		String sessionPassword();
		
		/**
		 * Implementation should set the last processed order id to the given order id.
		 * @param orderId
		 */
		void updateOrderId(long orderId);
	}
}
