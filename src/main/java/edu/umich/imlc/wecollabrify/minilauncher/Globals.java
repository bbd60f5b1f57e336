package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifyParticipant;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.mydesk.test.common.MyDeskClient;
import edu.umich.imlc.wecollabrify.wesketch.WeSketchFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: what every screen of WeCollabrify shares. The local database, the MyDesk client
 * and, once someone is signed in, one Collabrify client whose callbacks go to the database handler
 * first and then to the screen in front.
 */
public class Globals extends Application implements MyDeskClient.AccountListener {
	/**
	 * Starts the session tag that carries a session's file type, e.g. HIDDEN_TAG_PREFIX + "WeMap".
	 * No class name that a user types starts with it.
	 */
	public static final String HIDDEN_TAG_PREFIX = "#wecollabrify-file-type:";

	/** Size of the screen in pixels. */
	public static int screenWidth, screenHeight;

	/** Receives the Collabrify callbacks for the screen in front. */
	public CollabrifyListener weLearnUIHandler;
	/** Receives the Collabrify callbacks first, to keep the database up to date; may be null. */
	public CollabrifyListener weLearnDBHandler;

	/** The MyDesk account; "" when nobody is signed in. */
	public String myDeskEmail = "";
	/** Marks the events this user makes: the signed-in account. */
	public String userId = "";
	/** The sketchbook open in WeSketch. */
	public WeSketchFile currentSketchFile;

	/**
	 * One preferences file holds both recent-name lists, each under its own key as a
	 * newline-separated string.
	 */
	private static final String RECENT_NAMES = "recent_names";
	private static final String GROUP_NAMES = "group_names", SESSION_NAMES = "session_names";

	private MyDatabaseHelper db;
	private MyDeskClient myDeskClient;
	private CollabrifyClient collabrifyClient;
	private SharedPreferences recentNames;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Read once when the application starts, in the orientation of that moment.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		db = new MyDatabaseHelper(this, this);
		recentNames = getSharedPreferences(RECENT_NAMES, MODE_PRIVATE);
		myDeskClient = new MyDeskClient(this);
		myDeskClient.setAccountListener(this);
		// Fills myDeskEmail and userId from the account signed in now. The Collabrify client is
		// left to be built on first use.
		onAccountChanged(myDeskClient.getCurrentAccount());
	}

	/**
	 * A new account is signed in: its events carry its name, and its Collabrify client is built
	 * when next asked for.
	 */
	@Override
	public void onAccountChanged(String account) {
		myDeskEmail = account;
		userId = account;
		// Dropping the client makes the next myCollabrifyClient call build one for the new account
		// instead of reusing the old account's.
		collabrifyClient = null;
	}

	public MyDatabaseHelper myDB() {
		return db;
	}

	public MyDeskClient myDeskClient() {
		return myDeskClient;
	}

	/**
	 * The Collabrify client of the signed-in account, built on first use.
	 * @throws IllegalStateException if nobody is signed in or the client cannot be set up
	 */
	public CollabrifyClient myCollabrifyClient() {
		// Built on the first call with the account current at that moment. onAccountChanged clears
		// it, so the next call rebuilds it.
		if (collabrifyClient == null) {
			String account = myDeskClient.getCurrentAccount();
			try {
				// Callbacks go to forwardingListener, which reads the handler fields on every
				// call. Screens can therefore swap handlers without rebuilding the client.
				collabrifyClient = new CollabrifyClient(this, account, myDeskClient.getDisplayName(), account,
						myDeskClient.getAccessToken(), false, forwardingListener);
			} catch (CollabrifyException e) {
				throw new IllegalStateException("Cannot set up Collabrify for " + account, e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException("Nobody is signed in", e);
			}
		}
		return collabrifyClient;
	}

	/**
	 * @return the class names entered lately, newest first; a copy
	 */
	public ArrayList<String> getRecentGroupNames() {
		return getRecentNames(GROUP_NAMES);
	}

	/**
	 * @return the session names entered lately, newest first; a copy
	 */
	public List<String> getRecentSessionNames() {
		return getRecentNames(SESSION_NAMES);
	}

	public void addToRecentGroupNames(String name) {
		addToRecentNames(GROUP_NAMES, name);
	}

	public void addToRecentSessionNames(String name) {
		addToRecentNames(SESSION_NAMES, name);
	}

	private ArrayList<String> getRecentNames(String key) {
		String names = recentNames.getString(key, "");
		ArrayList<String> list = new ArrayList<String>();
		// An empty string means no names. Splitting it would yield one empty entry instead of an
		// empty list.
		if (!names.isEmpty()) {
			// Names are stored one per line, newest first, e.g. "math\nart" reads back as [math,
			// art].
			list.addAll(Arrays.asList(names.split("\n")));
		}
		return list;
	}

	private void addToRecentNames(String key, String name) {
		// Trimmed so that " Math " and "Math" count as one name. Blank names are never stored.
		name = name.trim();
		if (name.isEmpty()) {
			return;
		}
		ArrayList<String> list = getRecentNames(key);
		// Removing an earlier copy before adding keeps each name once, e.g. [b, a] plus a gives
		// [a, b].
		list.remove(name);
		list.add(0, name);
		// apply writes to disk in the background, so the caller does not wait.
		recentNames.edit().putString(key, TextUtils.join("\n", list)).apply();
	}

	/**
	 * Hands every Collabrify callback to the database handler, then to the screen's handler.
	 */
	private final CollabrifyListener forwardingListener = new CollabrifyListener() {
		@Override
		public void onError(CollabrifyException e) {
			// Both handlers are read once into locals. A handler swapped during the call is either
			// used or skipped whole; it is never null-checked and then called as null. The
			// database handler goes first, so the screen sees the database already updated. Every
			// callback below follows this order.
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onError(e);
			if (uiHandler != null) uiHandler.onError(e);
		}

		@Override
		public void onBroadcastDone(byte[] event, long orderId, long submissionRegistrationId) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onBroadcastDone(event, orderId, submissionRegistrationId);
			if (uiHandler != null) uiHandler.onBroadcastDone(event, orderId, submissionRegistrationId);
		}

		@Override
		public void onBaseFileUploadComplete(long baseFileSize) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onBaseFileUploadComplete(baseFileSize);
			if (uiHandler != null) uiHandler.onBaseFileUploadComplete(baseFileSize);
		}

		@Override
		public void onSessionCreated(CollabrifySession session) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onSessionCreated(session);
			if (uiHandler != null) uiHandler.onSessionCreated(session);
		}

		@Override
		public void onDisconnect() {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onDisconnect();
			if (uiHandler != null) uiHandler.onDisconnect();
		}

		@Override
		public void onBaseFileReceived(File baseFile) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onBaseFileReceived(baseFile);
			if (uiHandler != null) uiHandler.onBaseFileReceived(baseFile);
		}

		@Override
		public void onReceiveSessionList(List<CollabrifySession> sessions) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onReceiveSessionList(sessions);
			if (uiHandler != null) uiHandler.onReceiveSessionList(sessions);
		}

		@Override
		public void onSessionJoined(long maxOrderId, long baseFileSize) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onSessionJoined(maxOrderId, baseFileSize);
			if (uiHandler != null) uiHandler.onSessionJoined(maxOrderId, baseFileSize);
		}

		@Override
		public void onReceiveEvent(long orderId, int submissionRegistrationId, String eventType, byte[] data,
				long millisSinceSent) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onReceiveEvent(orderId, submissionRegistrationId, eventType, data, millisSinceSent);
			if (uiHandler != null) uiHandler.onReceiveEvent(orderId, submissionRegistrationId, eventType, data, millisSinceSent);
		}

		@Override
		public void onParticipantJoined(CollabrifyParticipant p) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onParticipantJoined(p);
			if (uiHandler != null) uiHandler.onParticipantJoined(p);
		}

		@Override
		public void onSessionEnd(long sessionId) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onSessionEnd(sessionId);
			if (uiHandler != null) uiHandler.onSessionEnd(sessionId);
		}

		@Override
		public void onParticipantLeft(CollabrifyParticipant p) {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onParticipantLeft(p);
			if (uiHandler != null) uiHandler.onParticipantLeft(p);
		}

		@Override
		public void onFurtherJoinsPrevented() {
			CollabrifyListener dbHandler = weLearnDBHandler, uiHandler = weLearnUIHandler;
			if (dbHandler != null) dbHandler.onFurtherJoinsPrevented();
			if (uiHandler != null) uiHandler.onFurtherJoinsPrevented();
		}
	};
}
