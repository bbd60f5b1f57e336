// Stand-in for com.axosoft.util.ChannelAPI, a client of a push channel service (App Engine's
// Channel API). Only the members the Collabrify client calls. The channel.js URL given to the
// constructor is not used: the token that the Collabrify stand-in server (standin.CollabrifyServer)
// hands out is the URL of the participant's channel there, and connect() long-polls it. Each
// answer holds the pushed messages one a line; each goes to onChannelAPIUpdateEvent in turn.
package com.axosoft.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelAPI {

	public interface ChannelAPIEventListener {
		void onChannelAPIOpen();

		void onChannelAPIUpdateEvent(String message);

		void onChannelAPIError(String code, String description);

		void onChannelAPIClosed();
	}

	private static final String TAG = "ChannelAPI";
	private final List<ChannelAPIEventListener> listeners = new CopyOnWriteArrayList<ChannelAPIEventListener>();
	private volatile boolean logging;
	private String token;
	private Poller poller;

	public ChannelAPI(Context context, String channelScriptUrl) {
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public void addListener(ChannelAPIEventListener listener) {
		listeners.add(listener);
	}

	public synchronized void setToken(String token) {
		this.token = token;
	}

	/** Opens the channel of the token set last; a channel already open is closed first. */
	public synchronized void connect() {
		close();
		poller = new Poller(token);
		poller.start();
	}

	/** Closes the channel; once it returns no further message is delivered. Safe when not open. */
	public synchronized void close() {
		if (poller == null) {
			return;
		}
		poller.stopPolling();
		poller = null;
		for (ChannelAPIEventListener l : listeners) {
			l.onChannelAPIClosed();
		}
	}

	private class Poller extends Thread {
		private final String url;
		private volatile boolean stopped;
		private volatile HttpURLConnection connection;

		Poller(String url) {
			super("ChannelAPI");
			this.url = url;
			setDaemon(true);
		}

		@Override
		public void run() {
			for (ChannelAPIEventListener l : listeners) {
				l.onChannelAPIOpen();
			}
			while (!stopped) {
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					if (stopped) {
						break;
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					try {
						for (String line = in.readLine(); line != null && !stopped; line = in.readLine()) {
							if (logging) {
								Log.d(TAG, "message " + line);
							}
							for (ChannelAPIEventListener l : listeners) {
								l.onChannelAPIUpdateEvent(line);
							}
						}
					} finally {
						in.close();
					}
				} catch (IOException | RuntimeException e) {
					// A close() while a poll is under way aborts it; that is no error.
					if (stopped) {
						break;
					}
					for (ChannelAPIEventListener l : listeners) {
						l.onChannelAPIError("IO", e.toString());
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException interrupted) {
						break;
					}
				}
			}
		}

		/** Stops polling and waits until no delivery can run any more (unless called by one). */
		void stopPolling() {
			stopped = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
			interrupt();
			if (Thread.currentThread() != this) {
				boolean interrupted = false;
				while (isAlive()) {
					try {
						join();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
