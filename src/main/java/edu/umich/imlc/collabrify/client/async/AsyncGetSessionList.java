package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetSessionListException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_ListSessions;

import java.util.List;

/**
 * Class that retrieves list of sessions from the Collabrify Cloud.
 * The list of session is represented by {@link CollabrifyProtocolBuffer.Response_ListSessions_PB}.
 * <br/>
 * <b>NOTE:</b>The tags list is required to be not empty or an assertion error would occur.
 * <br/>
 * <b>ERROR:</b> {@link GetSessionListException}. See
 * {@link #createException(Exception, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB)}
 * for details.
 */
public class AsyncGetSessionList extends AsyncBaseTask<HttpRequest_ListSessions> {

	private static final String TAG = AsyncGetSessionList.class.getSimpleName();
	private final List<String> tags;
	private final GetSessionListInterface gsli;

	/**
	 * Explicit constructor that initializes an {@link AsyncGetSessionList} object.
	 * 
	 * @param gsli {@link GetSessionListInterface} object whose callback is invoked when done.
	 * @param tags {@link List} of filter tags
	 * @param retries Count of retries before giving up.
	 */
	public AsyncGetSessionList(GetSessionListInterface gsli, List<String> tags, int retries) {
		super(gsli, retries);
		Utils.printMethodName(TAG);
		// These checks only run with assertions enabled; otherwise a null or empty list reaches
		// the request builder unchecked.
		assert (tags != null);
		assert (!tags.isEmpty());
		this.gsli = gsli;
		// The list is kept by reference, so changes the caller makes before a retry go into the
		// retried request and the exception.
		this.tags = tags;
	}
	
	@Override
	protected HttpRequest_ListSessions getRequest() {
		Utils.printMethodName(TAG);
		final CollabrifyProtocolBuffer.Request_ListSessions_PB.Builder builder = CollabrifyProtocolBuffer.Request_ListSessions_PB.newBuilder();
		builder.setAccessToken(gsli.accessToken()) 
		.setAccountGmail(gsli.accountGmail())
		.setLimitQueryToOrganizationAccount(true)
		.setUseSubsetQuery(true)
		.addAllSessionTag(tags);
		return new HttpRequest_ListSessions(gsli.baseURL(), builder.build(), true);
	}
	
	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// Retries go through the serial executor, so a retried listing waits behind other tasks
		// queued there.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetSessionList(gsli, tags, retries), SERIAL_EXECUTOR);		
	}

	@Override
	protected void doPostExecute(HttpRequest_ListSessions request) {
		Utils.printMethodName(TAG);
		gsli.getSessionListDone(request.getResponseObject());
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB exceptionType) {
		Utils.printMethodName(TAG);
		final GetSessionListException result = new GetSessionListException(e, exceptionType);
		// The same tag list is attached to the exception so the caller can reissue the query.
		result.tags = tags;
		return result;
	}
	/**
	 * Callback for {@link AsyncGetSessionList} objects.
	 *
	 */
	public interface GetSessionListInterface extends BaseTaskInterface {
		
		/**
		 * This callback is invoked when the request was successful.
		 * 
		 * @param listResponse response object which has a list of sessions.
		 */
		public void getSessionListDone(CollabrifyProtocolBuffer.Response_ListSessions_PB listResponse);
	}

}
