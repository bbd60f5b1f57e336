package edu.umich.imlc.collabrify.client.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one at a time, in the order they were given, on its own thread.
 */
public class SerialExecutor implements Executor {

	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private final String name;
	private Thread worker;

	public SerialExecutor(String name) {
		this.name = name;
	}

	@Override
	public synchronized void execute(Runnable task) {
		tasks.add(task);
		// At most one worker exists. A new one starts only after the previous worker found the
		// queue empty and cleared the field.
		if (worker == null) {
			worker = new Thread(new Runnable() {

				@Override
				public void run() {
					for (Runnable next = poll(); next != null; next = poll()) {
						next.run();
					}
				}
			}, name);
			// A daemon worker does not keep the process alive.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * This shares execute's lock, so a task queued just as the queue drains starts a new worker
	 * instead of being stranded.
	 */
	private synchronized Runnable poll() {
		Runnable next = tasks.poll();
		if (next == null) {
			worker = null;
		}
		return next;
	}
}
