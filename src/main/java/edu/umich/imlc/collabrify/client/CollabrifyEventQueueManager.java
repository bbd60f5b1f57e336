package edu.umich.imlc.collabrify.client;

import android.os.Handler;
import android.os.Looper;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Holds the retrieved events of a session and hands them, one at a time and by order id, to the
 * EventQueueInterface on the UI thread while processing is on.
 */
public class CollabrifyEventQueueManager {

	private final EventQueueInterface eqi;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Ordered by order id so that events retrieved out of sequence still reach the interface in
	 * order. Events with equal ids come out in no fixed order.
	 */
	private final PriorityQueue<CollabrifyEvent_PB> queue = new PriorityQueue<CollabrifyEvent_PB>(11,
			new Comparator<CollabrifyEvent_PB>() {

				@Override
				public int compare(CollabrifyEvent_PB a, CollabrifyEvent_PB b) {
					return Long.compare(a.getOrderId(), b.getOrderId());
				}
			});
	/**
	 * Guarded by this object's lock, as the queue is.
	 */
	private boolean processing = true;

	/**
	 * Drains the queue on the UI thread until it is empty or processing is off. Extra posted runs
	 * are harmless: a run that finds nothing to take just returns.
	 */
	private final Runnable deliver = new Runnable() {

		@Override
		public void run() {
			CollabrifyEvent_PB next;
			while ((next = next()) != null) {
				eqi.processEvent(next);
			}
		}
	};

	public CollabrifyEventQueueManager(EventQueueInterface eqi) {
		this.eqi = eqi;
	}

	/** Queues a retrieved event; it is delivered on the UI thread. */
	public void addEvent(CollabrifyEvent_PB event) {
		synchronized (this) {
			queue.add(event);
		}
		// One run is posted per event, so each queued event has a drain scheduled after it.
		uiHandler.post(deliver);
	}

	/** Drops the queued events; processing is on again. */
	public synchronized void reset() {
		queue.clear();
		processing = true;
	}

	/**
	 * Takes effect between events; an event already handed to processEvent still finishes.
	 */
	public synchronized void stopProcessingEvents() {
		processing = false;
	}

	public void resumeProcessingEvents() {
		synchronized (this) {
			processing = true;
		}
		// Events queued while stopped have no pending run left to deliver them, so resuming posts
		// one.
		uiHandler.post(deliver);
	}

	private synchronized CollabrifyEvent_PB next() {
		// Null both when the queue is empty and when processing is stopped; either one ends the
		// drain loop.
		return processing ? queue.poll() : null;
	}

	/**
	 * Receives the events of the queue.
	 */
	public interface EventQueueInterface {

		/** Called on the UI thread with each event in turn. */
		void processEvent(CollabrifyEvent_PB event);
	}
}
