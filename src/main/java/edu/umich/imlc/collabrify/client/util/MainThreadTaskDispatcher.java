package edu.umich.imlc.collabrify.client.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Starts background tasks, and runs work on the main thread.
 */
public final class MainThreadTaskDispatcher {

	private MainThreadTaskDispatcher() {
	}

	/**
	 * Executes the task on the executor without waiting for it. AsyncTask reports to the main
	 * thread whichever thread starts it, so it is started at once from any thread.
	 */
	public static void dispatchAsync(AsyncTask<Void, Void, Void> task, Executor executor) {
		task.executeOnExecutor(executor);
	}

	/** Runs the task on the main thread and waits for its result. */
	public static <T> T dispatchFutureTask(FutureTask<T> task) throws InterruptedException, ExecutionException {
		// On the main thread the task runs inline. Posting it and then blocking in get() would
		// wait forever for a thread that is itself waiting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
		// This blocks until the task has run. An exception thrown by the task comes out wrapped in
		// ExecutionException.
		return task.get();
	}
}
