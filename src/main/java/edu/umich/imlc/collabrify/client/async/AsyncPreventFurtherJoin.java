/*
 * Asks the server to stop further participants from joining the current session. getRequest reads
 * the access token, account, participant id, current session id and session password from the
 * callback interface when the request is built, so a retry uses whatever those return at that
 * moment. doPostExecute reads nothing from the response and only signals preventFurtherJoinDone. A
 * retry dispatches a new task on the serial executor.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.PreventFurtherJoinException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_PreventFurtherJoins;

/**
 * Class that denies a session from having more participants join it.
 */

public class AsyncPreventFurtherJoin extends AsyncSessionTask<HttpRequest_PreventFurtherJoins> {

	private static final String TAG = AsyncPreventFurtherJoin.class.getSimpleName();
	/**
	 * The same interface is handed to every retry task, so all attempts report to one receiver.
	 */
	PreventFurtherJoinInterface pfji;
	
	public AsyncPreventFurtherJoin(PreventFurtherJoinInterface pfji, int retries){
		super(pfji,retries);
		Utils.printMethodName(TAG);
		this.pfji = pfji;
	}
	
	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		Utils.printMethodName(TAG);
		// The exception carries only the cause and type; no request details are attached to it.
		return new PreventFurtherJoinException(e, exceptionType);
	}

	@Override
	protected HttpRequest_PreventFurtherJoins getRequest() throws CollabrifyException {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB.Builder builder = CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB.newBuilder();
		builder.setAccessToken(pfji.accessToken())
		.setAccountGmail(pfji.accountGmail())
		.setParticipantId(pfji.participantId())
		.setSessionId(pfji.currentSession().id())
		.setSessionPassword(pfji.sessionPassword());
		return new HttpRequest_PreventFurtherJoins(pfji.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		MainThreadTaskDispatcher.dispatchAsync(new AsyncPreventFurtherJoin(pfji, retries), SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_PreventFurtherJoins request) {
		Utils.printMethodName(TAG);
		// Success is reported with no data, because the response body is never inspected.
		pfji.preventFurtherJoinDone();
	}
	
	/**
	 * Callback for {@link AsyncPreventFurtherJoin}.
	 *
	 */
	public interface PreventFurtherJoinInterface extends SessionTaskInterface {
		
		/**
		 * This method is called when the request made from {@link AsyncPreventFurtherJoin} is
		 * successful.
		 */
		public void preventFurtherJoinDone();
		
	}

}
