/*
 * Runs one Collabrify HTTP request on an Android background thread, with retries and error
 * routing. doInBackground waits with exponential back-off when the task is a retry, builds the
 * request through getRequest, executes it, and stores any thrown exception in the error field.
 * doErrorChecking then retries, stops silently or reports through the callback. Only an error-free
 * run reaches doPostExecute and then doCleanup. Subclasses build the request, perform the retry,
 * handle the result and wrap exceptions.
 */
package edu.umich.imlc.collabrify.client.async;

import android.os.AsyncTask;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

public abstract class AsyncBaseTask<REQUEST_OBJECT extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>>
		extends AsyncTask<Void, Void, Void> {

	private static final String TAG = AsyncBaseTask.class.getSimpleName();
	private final BaseTaskInterface bti;
	private final int retries;
	private REQUEST_OBJECT request;
	private CollabrifyException error = null;

	AsyncBaseTask(BaseTaskInterface bti, int retries) {
		super();

		Utils.printMethodName(TAG);

		this.retries = retries;
		this.bti = bti;

	}

	protected abstract REQUEST_OBJECT getRequest() throws Exception;

	@Override
	protected Void doInBackground(Void... args) {
		Utils.printMethodName(TAG);

		final int MAX_RETRIES = 2;
		final double SECOND = 1000;

		// Counts the earlier attempts: retries 2 gives 0, so there is no wait; retries 1 gives 1
		// and a 2-second sleep; retries 0 gives 2 and a 4-second sleep.
		int tries = MAX_RETRIES - retries;

		// exponential back-off before a retried attempt
		if (tries > 0) {
			double sleep_time = (Math.pow(2, tries)) * SECOND;

			try {
				Thread.sleep((long) sleep_time);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag so later code can still see it; the request still
				// runs.
				Thread.currentThread().interrupt();
			}
		}

		try {

			request = getRequest();

			request.execute();

		} catch (CollabrifyException e) {
			System.out.println(e);
			error = e;
		} catch (Exception e) {
			System.out.println(e);
			error = createException(e,
					CollabrifyExceptionType_PB.CLIENT_SIDE_ERROR);
		}

		// A true result ends this task here, whether a retry was started, the error was reported
		// or the error was ignored.
		boolean errorFound = doErrorChecking();

		if (errorFound) {
			onTerminatingDueToError();
		} else {
			try {
				doPostExecute(request);
			} catch (Exception e) {
				System.out.println(e);
				bti.onError(createException(e,
						CollabrifyExceptionType_PB.GENERAL_ERROR));

			} finally {
				// Runs after doPostExecute even if it throws, but never on the error path.
				doCleanup();
			}
		}

		return null;
	}

	protected boolean doErrorChecking() {
		Utils.printMethodName(TAG);

		CollabrifyException ce = getException();

		if (ce != null) {
			final CollabrifyExceptionType_PB type;

			type = ce.exceptionType();

			switch (type) {
			case IO_EXCEPTION:

				// IO errors are retried with one fewer retry remaining; once none remain, the
				// error falls through to the callback.
				if (retries > 0) {
					retry(retries - 1);
					return true;
				}
				break;

			case NO_EVENT_WITH_ORDER_ID:
				// returning true triggers "onTerminatingDueToError"
				// without reporting the error to the callback
				return true;
			default:
				break;
			}
			// if error in any case, it should invoke the callback
			bti.onError(ce);
			return true;
		}

		return false;
	}

	protected abstract void retry(int retries);

	/**
	 * A caught exception wins, which also avoids reading a null request when getRequest threw;
	 * otherwise a request whose success flag is false is wrapped with its own exception and type.
	 */
	protected CollabrifyException getException() {
		Utils.printMethodName(TAG);

		if (error != null) {
			return error;
		} else {
			return !request.getSuccessFlag() ? createException(
					request.getException(), request.getExceptionType()) : null;
		}
	}

	protected abstract void doPostExecute(
			REQUEST_OBJECT request);

	protected void onTerminatingDueToError() {

	}

	protected void doCleanup() {

	}

	@Override
	protected void onPostExecute(Void v) {
		Utils.printMethodName(TAG);

	}

	protected abstract CollabrifyException createException(
			Exception exception, CollabrifyExceptionType_PB cet);

	/**
	 * Of these members, only onError is used here.
	 */
	public interface BaseTaskInterface {
		public String accountGmail();

		public String displayName();

		public void onError(CollabrifyException ce);

		public String gmail();

		public String baseURL();

		public String accessToken();

		public void setPending(boolean b);
	}

}
