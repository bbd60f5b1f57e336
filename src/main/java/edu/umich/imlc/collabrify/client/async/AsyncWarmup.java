/*
 * Sends a WARMUP request that carries only the access token and account, so it needs no session,
 * and then ignores the reply. A retry starts a fresh copy on SERIAL_EXECUTOR, and failures are
 * reported as recoverable.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_Warmup;

/**
 * Class that sends a first request to the server so that later ones are answered faster. The
 * answer is not used.
 */
public class AsyncWarmup extends AsyncBaseTask<HttpRequest_Warmup> {

	private static final String TAG = AsyncWarmup.class.getSimpleName();
	/**
	 * Held so that retry can pass the same callback to the copy.
	 */
	private final BaseTaskInterface bti;

	public AsyncWarmup(BaseTaskInterface bti, int retries) {
		super(bti, retries);
		Utils.printMethodName(TAG);
		this.bti = bti;
	}

	@Override
	protected HttpRequest_Warmup getRequest() {
		Utils.printMethodName(TAG);
		return new HttpRequest_Warmup(bti.baseURL(), CollabrifyProtocolBuffer.Request_Warmup_PB.newBuilder()
				.setAccessToken(bti.accessToken())
				.setAccountGmail(bti.accountGmail())
				.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// AsyncTask runs once per instance, so each retry is a new AsyncWarmup carrying the
		// retries count it was given.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncWarmup(bti, retries), SERIAL_EXECUTOR);
	}

	/**
	 * Nothing to do here: success changes no state and calls no callback.
	 */
	@Override
	protected void doPostExecute(HttpRequest_Warmup request) {
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		return new CollabrifyRecoverableException(e, type);
	}
}
