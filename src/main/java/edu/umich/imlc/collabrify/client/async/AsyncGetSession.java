package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetSessionException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetSession;

/**
 * Class that retrieves more details about a session from the Collabrify Cloud.
 * Only the session id (and the password, if any) is required to get the
 * session details.
 * 
 * ERROR: {@link GetSessionException}. See
 * {@link #createException(Exception, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB)}
 * for details.
 */
public class AsyncGetSession extends AsyncBaseTask<HttpRequest_GetSession> {

	private static final String TAG = AsyncGetSession.class.getSimpleName();
	private final long sessionId;
	private final String password;
	private final GetSessionInterface gsi;
	
	/**
	 * Explicit constructor for {@link AsyncGetSession} class.
	 * 
	 * @param gsi callback receiver
	 * @param sessionId id of the session to look up
	 * @param password session password; null is treated as empty
	 * @param retries count of retries before giving up
	 */
	public AsyncGetSession(GetSessionInterface gsi, long sessionId, String password, int retries) {
		super(gsi, retries);
		Utils.printMethodName(TAG);
		this.sessionId = sessionId;
		// Normalizing here means the request builder and the exception fields never see a null
		// password, so later code need not check.
		this.password = password == null ? "" : password;
		this.gsi = gsi;
	}
	
	@Override
	protected HttpRequest_GetSession getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetSession_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetSession_PB.newBuilder();
		// The access token, account and base URL are read from the callback receiver each time a
		// request is built, so a retry picks up whatever values it holds then.
		builder.setAccessToken(gsi.accessToken())
				.setAccountGmail(gsi.accountGmail())
				.setSessionId(sessionId)
				.setSessionPassword(password);
		return new HttpRequest_GetSession(gsi.baseURL(), builder.build(), true);
	}
	
	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// A retry is a fresh task carrying the same id and password, since a task instance is not
		// reused; the new count comes from the base class.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetSession(gsi, sessionId, password, retries), SERIAL_EXECUTOR);
	}
	
	@Override
	protected void doPostExecute(HttpRequest_GetSession request) {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Response_GetSession_PB getResponse = request.getResponseObject();
		// Only the session part of the response is passed on; other response fields are dropped
		// here.
		gsi.getSessionDone(getResponse.getSession());		
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		GetSessionException result = new GetSessionException(e, type);
		// The id and password are copied onto the exception so the caller can repeat the lookup
		// from the error alone.
		result.sessionId = sessionId;
		result.password = password;
		return result;
	}
	
	/**
	 * Interface supplied to the constructor and is responsible for receiving callbacks when request is completed.
	 * 
	 */
	public interface GetSessionInterface extends BaseTaskInterface {
		
		/**
		 * Callback whenever operation was successful.
		 * 
		 * @param session the retrieved session
		 */
		void getSessionDone(CollabrifyProtocolBuffer.Session_PB session);
	}
}
