package edu.umich.imlc.collabrify.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.axosoft.util.ChannelAPI;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyNotification_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_AddParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_EndSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_OnChannelConnected_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Notification_RemoveParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Participant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddToBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_ListSessions_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Session_PB;
import edu.umich.imlc.collabrify.client.async.AsyncAddEvent;
import edu.umich.imlc.collabrify.client.async.AsyncAddToBaseFile;
import edu.umich.imlc.collabrify.client.async.AsyncBaseTask;
import edu.umich.imlc.collabrify.client.async.AsyncConnectTask;
import edu.umich.imlc.collabrify.client.async.AsyncCreateSession;
import edu.umich.imlc.collabrify.client.async.AsyncCreateSessionWithBase;
import edu.umich.imlc.collabrify.client.async.AsyncEndSession;
import edu.umich.imlc.collabrify.client.async.AsyncGetBaseFileChunk;
import edu.umich.imlc.collabrify.client.async.AsyncGetEvent;
import edu.umich.imlc.collabrify.client.async.AsyncGetParticipant;
import edu.umich.imlc.collabrify.client.async.AsyncGetSession;
import edu.umich.imlc.collabrify.client.async.AsyncGetSessionList;
import edu.umich.imlc.collabrify.client.async.AsyncJoinSession;
import edu.umich.imlc.collabrify.client.async.AsyncLeaveSession;
import edu.umich.imlc.collabrify.client.async.AsyncPreventFurtherJoin;
import edu.umich.imlc.collabrify.client.async.AsyncWarmup;
import edu.umich.imlc.collabrify.client.exceptions.AddToBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyRecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyUnrecoverableException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.collabrify.client.exceptions.GetBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.collabrify.client.exceptions.PreventFurtherJoinException;
import edu.umich.imlc.collabrify.client.util.CollabrifySessionLogger;
import edu.umich.imlc.collabrify.client.util.CollabrifySessionLoggerImpl;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.client.util.SerialExecutor;
import edu.umich.imlc.collabrify.http.HttpRequest_BasicCollabrifyPostRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <P>
 * <code>CollabrifyClient</code> is the primary interface for interacting with the
 * cloud service. All methods should be called from an activity/fragment to guarantee you are on
 * the UI thread. A single instance of <code>CollabrifyClient</code> is capable of connecting
 * to and maintaining only one session at a time. Note that it's possible to create a new
 * <code>CollabrifyClient</code> while another is still connected to a session. Doing so will
 * not kill any connections or corrupt any state of a connected client. Any information received
 * for the session a created client should be routed to that created <code>CollabrifyClient</code>.
 * The already connected client will be frozen in it's current state, and will be operational
 * again if <code>CollabrifyClient.createSession()</code> or
 * <code>CollabrifyClient.joinSession()</code> is called again on a client that is no longer
 * associated with a session. try { CollabrifyClient cc = new CollabrifyClient(context,
 * gmailOrEmail, displayName, getAccountName(), h.getToken(), false, new CollabrifyListenerImpl());
 * //Session not created until you establish or join is successful cc.createSession(sessionName,
 * null, null, -1); } catch (CollabrifyException e) { //Unable to create client instance and call
 * approved connecting methods on it handleException(e); }
 * </P>
 * 
 */
public class CollabrifyClient {
	/**
	 * <p>
	 * The maximum size of a basefile chunk.
	 * </p>
	 */
	public static final int MAX_BASE_FILE_CHUNK_SIZE = 2 * 1024 * 1024;

	/**
	 * <p>
	 * The number of times the library will attempt to connect to the server for setup, join, and
	 * broadcasting a message.
	 * </p>
	 */
	public static final int REQUEST_RETRIES = 2;
	static final String TAG = CollabrifyClient.class.getSimpleName();
	/**
	 * This is static, so all clients in the process share one serial queue for adds and fetches.
	 */
	public static final Executor GET_EVENT_EXECUTOR = new SerialExecutor("GetEvent");

	private static final String BASE_URL = "https://sync-cloud.example";

	private final Context mContext;
	private final CollabrifyListener listener;
	private final String gmail;
	private final String displayName;
	private final String accountGmail;
	private final String accessToken;
	private final boolean getLatest;
	private final CollabrifyEventQueueManager eventQueue;

	private ChannelAPI channelApi;

	private volatile CollabrifySession currentSession;
	private volatile String sessionPassword;
	private volatile long participantId;
	private volatile String notificationId;

	private AtomicBoolean joined = new AtomicBoolean(false);
	private AtomicBoolean pending = new AtomicBoolean(false);
	/**
	 * -1 means no event has been retrieved yet; reset sets it back to -1.
	 */
	private AtomicLong lastOrderId = new AtomicLong(-1);
	private AtomicInteger sridCounter = new AtomicInteger(1);

	private Set<Integer> sridSet = new HashSet<Integer>();
	private Map<Long, Integer> oidMap = new HashMap<Long, Integer>();
	private long timeAdjustmentValue = 0;

	private BufferedInputStream baseFileInputStream;
	private BufferedOutputStream baseFileOutputStream;

	private File tempBaseFile;

	private boolean log = false;
	private CollabrifySessionLogger sessionLogger;
    private AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> connectSessionTask;

	private CollabrifyClientInterface cci = new CollabrifyClientInterface() {

		@Override
		public String sessionPassword() {
			return sessionPassword;
		}

		@Override
		public long participantId() {
			return participantId;
		}

		@Override
		public void onError(CollabrifyException e) {
			if (sessionLogger != null) {
				sessionLogger.logSessionError(e);
			}
			// An unrecoverable error clears all session state before the listener hears about it,
			// so the listener sees the client as out of session.
			if (e instanceof CollabrifyUnrecoverableException) {
				reset();
			}
			if (e instanceof BroadcastException) {
				Log.v(TAG, "onError, removing srid: " + ((BroadcastException) e).submissionRegistrationId);
				// A failed broadcast will never come back, so its ID is dropped here to keep
				// hasPendingEvents accurate.
				sridSet.remove(((BroadcastException) e).submissionRegistrationId);
			}
			listener.onError(e);
		}

		@Override
		public CollabrifySession currentSession() {
			return currentSession;
		}

		@Override
		public String baseURL() {
			return CollabrifyClient.this.baseURL();
		}

		@Override
		public String accountGmail() {
			return accountGmail;
		}

		@Override
		public String accessToken() {
			return accessToken;
		}

		//should run on current thread
		@Override
		public void addEventDone(Response_AddEvent_PB addResponse, byte[] event) {
			// The order ID is recorded before the listener runs, so processEvent can match this
			// event to its srid when the event arrives.
			currentSession.updateCurrentOrderId(addResponse.getCurrentOrderId());
			oidMap.put(addResponse.getNewEventOrderId(), addResponse.getSubmissionRegistrationId());
			Log.v(TAG, "insert orderId: " + addResponse.getNewEventOrderId() + " srid: "
					+ addResponse.getSubmissionRegistrationId());
			listener.onBroadcastDone(event, addResponse.getNewEventOrderId(), addResponse.getSubmissionRegistrationId());
			// grab missing events that came in after 
			getEvent();
		}

		//should run on current thread
		@Override
		public void addToBaseFileDone(Response_AddToBaseFile_PB addResponse,
				byte[] baseFileChunk) {
			try {
				if (baseFileChunk != null) {
					baseFileOutputStream.write(baseFileChunk);
					// on separate thread to get next chunk in file
					MainThreadTaskDispatcher.dispatchAsync(
							new AsyncAddToBaseFile(this, readBaseFileChunk(), REQUEST_RETRIES),
							AsyncTask.SERIAL_EXECUTOR);
				} else { //if there were any errors, assume the server is taking care of deleting the
					//half finished basefile
					baseFileOutputStream.flush();
					baseFileOutputStream.close();
					sessionLogger.logBaseFile(tempBaseFile);
					listener.onBaseFileUploadComplete(addResponse.getBaseFileSize());
				}
			} catch (IOException e) {
				onError(new AddToBaseFileException("Error reading basefile", e));
			}
		}

		@Override
		public String displayName() {
			return displayName;
		}

		@Override
		public String gmail() {
			return gmail;
		}

		@Override
		public void setPending(boolean pending_) {
			pending.set(pending_);
		}

		@Override
		public void setConnectSessionTask(AsyncConnectTask<? extends HttpRequest_BasicCollabrifyPostRequest<? extends AbstractMessageLite, ? extends AbstractMessageLite>> task) {
			connectSessionTask = task;
		}

		//should run on current thread
		@Override
		public void createSessionDone(Session_PB session_, long participantId_,
				String notificationId_, String password, boolean startPaused, long timeAdjustmentValue_) {
			currentSession = new CollabrifySession(session_);
			sessionPassword = password;
			participantId = participantId_;
			notificationId = notificationId_;
			timeAdjustmentValue = timeAdjustmentValue_;
			// The queue is reset before any pause, so a paused start also begins with an empty
			// queue.
			eventQueue.reset();
			if (startPaused) {
				eventQueue.stopProcessingEvents();
			}
			// The token must be set before connect, because the channel is bound to this session's
			// notification ID.
			channelApi.setToken(notificationId);
            channelApi.connect();
			// The joined flag is set before the listener callback, so inSession() is already true
			// inside onSessionCreated.
			joined.set(true);
			pending.set(false);
			sessionLogger = instantiateSessionLogger();
			listener.onSessionCreated(currentSession);
		}

		//should run on current thread
		@Override
		public void createSessionWithBaseDone(Session_PB session_, long participantId_, String notificationId_,
				String password, byte[] initialChunk, boolean startPaused, long timeAdjustmentValue_) {
			currentSession = new CollabrifySession(session_);
			sessionPassword = password;
			participantId = participantId_;
			notificationId = notificationId_;
			timeAdjustmentValue = timeAdjustmentValue_;
			eventQueue.reset();
			if (startPaused) {
				eventQueue.stopProcessingEvents();
			}
			channelApi.setToken(notificationId);
            channelApi.connect();
			joined.set(true);
			pending.set(false);
			sessionLogger = instantiateSessionLogger();
			listener.onSessionCreated(currentSession);
			try {
				// The temp file is named after the session ID and kept in the app cache dir. reset
				// deletes it.
				tempBaseFile = File.createTempFile("" + currentSession.id(), ".cbf", mContext.getCacheDir());
				baseFileOutputStream = new BufferedOutputStream(
						new FileOutputStream(tempBaseFile));
				// An empty or missing first chunk (an empty base file) is not written, though the
				// upload chain still starts.
				if (initialChunk != null && initialChunk.length > 0) {
					baseFileOutputStream.write(initialChunk);
				}
				//on separate thread to get next chunk in file or notify client we are done
				//addToBaseFileDone method will be called when this is done
				MainThreadTaskDispatcher.dispatchAsync(
						new AsyncAddToBaseFile(this, readBaseFileChunk(), REQUEST_RETRIES), //has to add at least 1 chunk to be created
						AsyncTask.SERIAL_EXECUTOR);
			} catch (IOException e) {
				onError(new AddToBaseFileException("Error reading basefile", e));
			}
		}

		//should run on current thread
		@Override
		public void leaveSessionDone() {
			sessionLogger.logLeaveSession();
			reset();
			listener.onDisconnect();
		}

		//should run on current thread
		@Override
		public void getBaseFileChunkDone(Response_GetFromBaseFile_PB getResponse,
				int baseFileSize, boolean startPaused) {
			try {
				baseFileOutputStream.write(getResponse.getBaseFileChunk().toByteArray());
				if (getResponse.getMoreDataFlag()) {
					// The next request starts right after the bytes just returned. For example,
					// start 0 and length 2,097,152 gives a next start of 2,097,152.
					int nextStart = getResponse.getReturnedStartPosition() + getResponse.getReturnedLength();
					//on separate thread to get next chunk in file
					//getBaseFileChunk will be called again when this is done
					MainThreadTaskDispatcher.dispatchAsync(
							new AsyncGetBaseFileChunk(this, nextStart,
									baseFileSize, startPaused, REQUEST_RETRIES),
									AsyncTask.SERIAL_EXECUTOR);
				} else { //if there were any errors, assume the server is taking care of deleting the
					//half finished basefile
					baseFileOutputStream.flush();
					baseFileOutputStream.close();
					sessionLogger.logBaseFile(tempBaseFile);
					listener.onBaseFileReceived(tempBaseFile);
					if (startPaused) {
						eventQueue.stopProcessingEvents();
					}
					channelApi.setToken(notificationId);
                    channelApi.connect();
					// A current order ID of -1 means the session has no events yet, so there is
					// nothing to fetch.
					if (currentSession.currentOrderId() > -1) {
						getEvent();
					}
				}

			} catch (IOException e) {
				onError(new GetBaseFileException("Error when writing base file  chunk", e));
			}
		}

		//should only be run on GET_EVENT_EXECUTOR thread
		@Override
		public void getEventDone(CollabrifyEvent_PB event) {
			// This runs on the event executor, not the UI thread, so it only queues the event.
			// Delivery happens later in processEvent.
			Utils.printMethodName(TAG);
			lastOrderId.set(event.getOrderId());
			Log.v(TAG, "retrievedEvent: " + event.getOrderId() + "; Current: " + currentSession.currentOrderId());
			eventQueue.addEvent(event);
			sessionLogger.logEvent(event);
		}

		//should run on current thread
		@Override
		public void getSessionListDone(Response_ListSessions_PB listResponse) {
			List<CollabrifySession> sessionList = new ArrayList<CollabrifySession>();
			Log.v(TAG, "SessionList has " + listResponse.getSessionCount() + " sessions");
			for (Session_PB sessionPB : listResponse.getSessionList()) {
				// Sessions whose base file upload has not completed are hidden from the list.
				if (sessionPB.hasBaseFileKey() && !sessionPB.getBaseFileComplete()) {
					//don't send back sessions whose basefile is not complete
					continue;
				}
				sessionList.add(new CollabrifySession(sessionPB));
			}
			listener.onReceiveSessionList(sessionList);
		}

		//should run on current thread
		@Override
		public void joinSessionDone(Session_PB session_, long participantId_,
				String notificationId_, String password_, boolean startPaused, long timeAdjustmentValue_) {
			currentSession = new CollabrifySession(session_);
			sessionPassword = password_;
			participantId = participantId_;
			notificationId = notificationId_;
			timeAdjustmentValue = timeAdjustmentValue_;
			joined.set(true);
			pending.set(false);
			sessionLogger = instantiateSessionLogger();
			// With a base file, the channel connect and event fetching are deferred to
			// getBaseFileChunkDone, so events are not delivered before the base is complete.
			if (currentSession.hasBaseFile()) {
				//get first chunk of basefile
				try {
					tempBaseFile = File.createTempFile("" + currentSession.id(), ".cbf", mContext.getCacheDir());
					baseFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempBaseFile));
					//getBaseFileChunk method will be called when this is done
					MainThreadTaskDispatcher.dispatchAsync(
							new AsyncGetBaseFileChunk(this, 0,
									session_.getBaseFileSize(), startPaused, REQUEST_RETRIES),
									AsyncTask.SERIAL_EXECUTOR);
				} catch (IOException e) {
					onError(new GetBaseFileException("Unable to create base file", e));
				}
			} else {
				eventQueue.reset();
				if (startPaused) {
					eventQueue.stopProcessingEvents();
				}
				channelApi.setToken(notificationId);
                channelApi.connect();
				if (currentSession.currentOrderId() > -1) {
					getEvent();
				}
			}
			// This fires on both paths, before the base file download has finished.
			listener.onSessionJoined(currentSession.currentOrderId(), session_.getBaseFileSize());
		}

		//should only be called on uiThread
		@Override
		public void processEvent(CollabrifyEvent_PB event) {
			Utils.printMethodName(TAG);
			Log.d(TAG, "Passing event " + event.getOrderId() + " to user");
			Log.d(TAG, "Author: " + event.getAuthorParticipantId() + ", self: " + participantId);
			// An order ID is only in oidMap if this client's own broadcast produced it. Events
			// from other participants, or ones whose add response has not been handled yet, get
			// srid -1.
			Integer srid = oidMap.remove(event.getOrderId());
			if (srid == null) {
				srid = -1;
			} else {
				// Receiving our own event back ends its pending state, which is what
				// hasPendingEvents reports.
				sridSet.remove(srid);
			}
			Log.v(TAG, "retreived orderId: " + event.getOrderId() + " srid: " + srid);
			// Local clock time is shifted by the server-supplied adjustment before the event's
			// timestamp is subtracted. For example, with now = 10,000, an adjustment of 200 and a
			// timestamp of 9,500, the result is 300 ms since the event was sent.
			long millisSinceSent = System.currentTimeMillis() - timeAdjustmentValue - event.getTimestamp();
			listener.onReceiveEvent(event.getOrderId(), srid, event.getEventType(),
					event.getPayload().toByteArray(), millisSinceSent);
		}

		@Override
		public void getSessionDone(Session_PB session) {

		}

		//should run on current thread
		@Override
		public void getParticipantDone(List<Participant_PB> participantList) {
			currentSession.updateParticipantInfo(participantList);
		}

		@Override
		public void updateOrderId(long newOrderId) {
			// The order ID only moves forward; a stale or lower value is ignored.
			if (currentSession.currentOrderId() < newOrderId) {
				currentSession.updateCurrentOrderId(newOrderId);
			}
		}

		@Override
		public long lastOrderId() {
			return lastOrderId.get();
		}

		@Override
		public void moreEvent() {
			getEvent();
		}

	};

	/**
	 * <p>
	 * Constructs a new <code>CollabrifyClient</code> object.
	 * </p>
	 * 
	 * @param c
	 *            the <code>Context</code> of the running Activity
	 * @param gmail_
	 *            the gmail address or alias of the user
	 * @param displayName_
	 *            the name to be displayed on other devices
	 * @param accountGmail_
	 *            the actual full gmail address of the user
	 * @param accessToken_
	 *            oAuth2 access token for the <code>CollabrifyClient</code> to use
	 * @param getLatest_
	 *            whether the client should get only the newest event
	 * @param l_
	 *            an implementation of the <code>CollabrifyListener</code> interface to handle
	 *            callbacks from the <code>CollabrifyClient</code>
	 * @throws CollabrifyException
	 *             if the Channel API could not be set up
	 */
	public CollabrifyClient(final Context c, final String gmail_, final String displayName_, final String accountGmail_,
			final String accessToken_, final boolean getLatest_, final CollabrifyListener l_) throws CollabrifyException {
		Utils.printMethodName(TAG);
		if (c == null) {
			throw new IllegalArgumentException("Context is null");
		} else if (gmail_ == null || gmail_.isEmpty()) {
			throw new IllegalArgumentException("Gmail is empty");
		} else if (displayName_ == null || displayName_.isEmpty()) {
			throw new IllegalArgumentException("Display name is empty");
		} else if (accountGmail_ == null || accountGmail_.isEmpty()) {
			throw new IllegalArgumentException("Account gmail is empty");
		} else if (accessToken_ == null || accessToken_.isEmpty()) {
			throw new IllegalArgumentException("Access token is empty");
		} else if (l_ == null) {
			throw new IllegalArgumentException("listener can't be null");
		}

		// The application context is kept rather than the caller's activity, so the client does
		// not hold on to an activity.
		mContext = c.getApplicationContext();
		listener = l_;
		gmail = gmail_;
		displayName = displayName_;
		accountGmail = accountGmail_;
		accessToken = accessToken_;
		getLatest = getLatest_;

		eventQueue = new CollabrifyEventQueueManager(cci);

		try {
			// Any failure to build the channel is raised as an unrecoverable error, and no client
			// is created.
			channelApi = channelAPI();
		} catch (Exception e) {
			throw new CollabrifyUnrecoverableException(e, CollabrifyExceptionType_PB.GENERAL_ERROR);
		}
		//initialize the general and channel APIs during initialization
		//makes subsequent communication faster, esp with channel API.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncWarmup(cci, REQUEST_RETRIES), AsyncTask.SERIAL_EXECUTOR);

	}

	/**
	 * <p>
	 * Returns the access token of the <code>CollabrifyClient</code>.
	 * </p>
	 * 
	 * @return the access token used by the <code>CollabrifyClient</code>
	 */
	public String accessToken() {
		return accessToken;
	}

	/**
	 * <p>
	 * Returns the actual gmail address of the user of the <code>CollabrifyClient</code>.
	 * </p>
	 * 
	 * @return the actual gmail address of the user held by the <code>CollabrifyClient</code>
	 */
	public String accountGmail() {
		return accountGmail;
	}

	/**
	 * <p>
	 * Broadcast an event to all devices in the session. Events are submitted one after another
	 * so that they arrive in the order they were sent. If the client is in a paused
	 * state (as setup via a parameter in createSession or joinSession or after calling
	 * pauseEvents), processed events will be queued. Those events will be delivered to the user one
	 * by one when resumeEvents is called. </p>
	 * 
	 * @param payload
	 *            byte array to be broadcasted
	 * @param type
	 *            the type of the event
	 * @return an int representing the submission registration id
	 * @throws CollabrifyException
	 * 			if there is no internet connection, the client is not in a session, or the
	 * 			session has already ended
	 */
	public synchronized int broadcast(final byte[] payload, String type)
			throws CollabrifyException {
		Utils.printMethodName(TAG);

		connectivityCheck();

		if (!joined.get()) {
			throw new BroadcastException("not in a session");
		} else if (currentSessionEnded()) {
			throw new BroadcastException("Session already ended");
		}
		// Registration IDs start at 1 and grow for each broadcast until reset sets them back to 1.
		int regId = sridCounter.getAndIncrement();
		// The ID is recorded before dispatch so that hasPendingEvents is already true when this
		// method returns. It is removed when the event comes back or a BroadcastException reports
		// it.
		sridSet.add(regId);
		//put event on serial thread to make sure your events arrive in the order they were sent
		MainThreadTaskDispatcher.dispatchAsync(
				new AsyncAddEvent(cci, payload, type, regId, REQUEST_RETRIES), GET_EVENT_EXECUTOR);

		return regId;
	}

	/**
	 * <p>
	 * Same as <code>createSession(String, List, String, int, false)</code>.
	 * </p>
	 * 
     * @param sessionName_
     *            the name of the session to be created; must be unique; if this parameter is
     *            <code>null</code>, the session will be given an autogenerated name
     * @param tags_
     *            <code>List</code> of <code>String</code> tags for this session; can be empty but
     *            not <code>null</code>.
     * @param password_
     *            the password of the session to be created; if one isn't required, this can be set
     *            to <code>null</code>.
     * @param participantLimit_
     *            maximum number of simultaneous participants allowed; -1 set for unlimited
     *            participants
     * @throws ConnectException
     *             exceptions that can be thrown while attempting to create the session
     * @throws CollabrifyException
     *             if there is no internet connection, the client is already in a session, or
     *             the client is already joining, creating or leaving a session
	 *           
     * @see edu.umich.imlc.collabrify.client.CollabrifyClient#createSession(String, List, String, int, boolean)
	 */
	public void createSession(final String sessionName_, final List<String> tags_,
			final String password_, int participantLimit_) throws ConnectException, CollabrifyException {
		Utils.printMethodName(TAG);

		preConnectCheck();

        connectSessionTask = new AsyncCreateSession(cci, sessionName_, password_, participantLimit_, tags_,
                false, REQUEST_RETRIES);
        MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * <p>
	 * Attempts to create a session with the specified name. This method will create
	 * a <code>CollabrifySession</code> object for future accessing.
	 * </p>
	 * 
     * @param sessionName_
     *            the name of the session to be created; must be unique; if this parameter is
     *            <code>null</code>, the session will be given an autogenerated name
     * @param tags_
     *            <code>List</code> of <code>String</code> tags for this session; can be empty but
     *            not <code>null</code>.
	 * @param password_
	 *            the password of the session to be created; if one isn't required, this can be set
	 *            to <code>null</code>.
	 * @param participantLimit_
	 *            maximum number of simultaneous participants allowed; -1 set for unlimited
	 *            participants
	 * @param startPaused
	 *            <code>true</code> if you want the session to start up in a paused state;
	 *            <code>false</code> otherwise.
	 * @throws ConnectException
	 *             exceptions that can be thrown while attempting to create the session
	 * @throws CollabrifyException
	 *             if there is no internet connection, the client is already in a session, or
	 *             the client is already joining, creating or leaving a session
	 */
	public void createSession(
			final String sessionName_, final List<String> tags_,
			final String password_, int participantLimit_, boolean startPaused) throws ConnectException, CollabrifyException {
		Utils.printMethodName(TAG);
		preConnectCheck();
        connectSessionTask = new AsyncCreateSession(cci, sessionName_, password_, participantLimit_,
                tags_, startPaused, REQUEST_RETRIES);
        MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * <p>
	 * Attempts to create a session with the specified <code>String</code> as the session's name
	 * and base file. The base file is read from the given <code>InputStream</code> and uploaded
	 * in chunks. Same as <code>createSessionWithBase(String, List, String, int, InputStream, false)</code>.
	 * </p>
	 * 
     * @param sessionName_
     *            the name of the session to be created; must be unique; if this parameter is
     *            <code>null</code>, the session will be given an autogenerated name
     * @param tags_
     *            <code>List</code> of <code>String</code> tags for this session; can be empty but
     *            not <code>null</code>.
	 * @param password_
	 *            the password of the session to be created; if one isn't required, this can be set
	 *            to <code>null</code> .
	 * @param participantLimit_
	 *            maximum number of simultaneous participants allowed; -1 set for unlimited
	 *            participants
	 * @param baseFileInputStream
	 *            a <code>InputStream</code> of the base file to be associated with the session
	 * @throws ConnectException
	 *             wraps the IOException thrown by an error when reading the base file
	 * @throws CollabrifyException
	 *             if there is no internet connection, the client is already in a session, or
	 *             the client is already joining, creating or leaving a session
	 */
	public void createSessionWithBase(
			final String sessionName_, final List<String> tags_, final String password_,
			int participantLimit_, InputStream baseFileInputStream) throws ConnectException,
			CollabrifyException {
		Utils.printMethodName(TAG);
		preConnectCheck();
		// The first chunk is read synchronously on the calling thread. A read error clears the
		// pending flag that preConnectCheck set and is thrown as a ConnectException.
		this.baseFileInputStream = new BufferedInputStream(baseFileInputStream);
		try {
            connectSessionTask = new AsyncCreateSessionWithBase(cci, sessionName_,
					password_, participantLimit_, readBaseFileChunk(), tags_, false, REQUEST_RETRIES);
            MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
		} catch (IOException e) {
			pending.set(false);
			throw new ConnectException("Error reading initial basefile chunk", e);
		}

	}

	/**
	 * <p>
	 * Attempts to create a session with the specified <code>String</code> as the session's name
	 * and base file. This method will create a <code>CollabrifySession</code> object for future
	 * accessing.
	 * </p>
	 * 
     * @param sessionName_   the name of the session to be created; must be unique; if this parameter is
     *            <code>null</code>, the session will be given an autogenerated name
     * @param tags_
     *            <code>List</code> of <code>String</code> tags for this session; can be empty but
     *            not <code>null</code>.
	 * @param password_
	 *            the password of the session to be created; if one isn't required, this can be set
	 *            to <code>null</code> .
	 * @param participantLimit_
	 *            maximum number of simultaneous participants allowed; -1 set for unlimited
	 *            participants
	 * @param baseFileInputStream
	 *            a <code>InputStream</code> of the base file to be associated with the session
	 * @param startPaused
	 *            <code>true</code> if you want the session to start up in a paused state;         
	 * @throws ConnectException
	 *             wraps the IOException thrown by an error when reading the base file
	 * @throws CollabrifyException
	 *             if there is no internet connection, the client is already in a session, or
	 *             the client is already joining, creating or leaving a session
	 */
	public void createSessionWithBase(
			final String sessionName_, final List<String> tags_, final String password_,
			int participantLimit_, InputStream baseFileInputStream, boolean startPaused) throws ConnectException,
			CollabrifyException {
		Utils.printMethodName(TAG);
		preConnectCheck();
		this.baseFileInputStream = new BufferedInputStream(baseFileInputStream);
		try {
			connectSessionTask = new AsyncCreateSessionWithBase(cci, sessionName_,
					password_, participantLimit_, readBaseFileChunk(), tags_, startPaused, REQUEST_RETRIES);
			MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
		} catch (IOException e) {
			pending.set(false);
			throw new ConnectException("Error reading initial basefile chunk", e);
		}

	}

	/**
	 * <p>
	 * Returns <code>true</code> if the current session has ended; <code>false</code> if it
	 * hasn't. This information will be maintained and updated by a push service from the backend
	 * and its status could potentially be outdated if, for example, the user disconnects from
	 * the network; the session may have ended, but the information would never be updated because
	 * the listener would not do so.
	 * </p>
	 * 
	 * @return <code>true</code> if the current session has ended; <code>false</code> if it hasn't.
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 */
	public boolean currentSessionEnded() throws CollabrifyException {
		return currentSession().sessionEnded();
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the current session has an initial base file associated with
	 * it; <code>false</code> if it doesn't.
	 * </p>
	 * 
	 * @return <code>true</code> if the current session has an initial base file associated with
	 *         it; <code>false</code> if it doesn't.
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 */
	public boolean currentSessionHasBaseFile() throws CollabrifyException {
		return currentSession().hasBaseFile();
	}

	/**
	 * <p>
	 * Returns the session ID of the current session.
	 * </p>
	 * 
	 * @return the session ID of the current session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#id()
	 */
	public long currentSessionId() throws CollabrifyException {
		return currentSession().id();
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the current session is password protected;
	 * <code>false</code> if it isn't.
	 * </p>
	 * 
	 * @return <code>true</code> if the current session is password protected;
	 *         <code>false</code> if it isn't.
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#isPasswordProtected()
	 */
	public boolean currentSessionIsPasswordProtected() throws CollabrifyException {
		return currentSession().isPasswordProtected();
	}

	/**
	 * <p>
	 * Returns the name of the current session.
	 * </p>
	 * 
	 * @return the name of the current session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#name()
	 */
	public String currentSessionName() throws CollabrifyException {
		return currentSession().name();
	}

	/**
	 * <p>
	 * Returns the current order ID for the current session as last updated with a Channel API push
	 * notification. This is NOT to be confused with
	 * <code>currentSessionLastRetrievedOrderId()</code>.
	 * </p>
	 * 
	 * @return the current order ID for the current session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * @see #currentSessionLastRetrievedOrderId()
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#currentOrderId()
	 */
	public long currentSessionCurrentOrderId() throws CollabrifyException {
		return currentSession().currentOrderId();
	}

	/**
	 * <P>
	 * Returns the order ID of the last event retrieved from the backend for this session. This is
	 * NOT to be confused with <code>currentSessionCurrentOrderId()</code> which is received
	 * through Channel API Push Notifications.
	 * </P>
	 * 
	 * @return the last order ID of this session retrieved on this device
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 *  
	 * @see #currentSessionCurrentOrderId()
	 */
	public long currentSessionLastRetrievedOrderId() throws CollabrifyException {
		// This is called only for its check; it throws when not in a session.
		currentSession();
		return lastOrderId.get();
	}

	/**
	 * <p>
	 * Returns the participant that created the current session.
	 * </p>
	 * 
	 * @return the participant that created the current session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#owner()
	 */
	public CollabrifyParticipant currentSessionOwner() throws CollabrifyException {
		return currentSession().owner();
	}

	/**
	 * <p>
	 * Returns the number of participants in the current session. To get a
	 * list/collection of existing participants, get a copy of the current participants with
	 * <code>currentSessionParticipants()</code>.
	 * </p>
	 * 
	 * @return the number of participants in the current session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see #currentSessionParticipants()
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#participantCount()
	 */
	public int currentSessionParticipantCount() throws CollabrifyException {
		return currentSession().participantCount();
	}

	/**
	 * <p>
	 * Returns the participant ID of this client for a current session.
	 * </p>
	 * 
	 * @return the participant ID of this client for a current session
	 */
	public long currentSessionParticipantId() {
		return participantId;
	}

	/**
	 * <p>
	 * Returns the current participants in a session. This information will be maintained
	 * and updated by a push service from the backend and its
	 * status could potentially be outdated if, for example, the user disconnects from the network;
	 * someone may have joined or left the session, but the information would never be updated
	 * because the listener would not do so.
	 * </p>
	 * 
	 * @return the current participants in a session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 */
	public Collection<CollabrifyParticipant> currentSessionParticipants() throws CollabrifyException {
		return currentSession().participants();
	}

	/**
	 * <p>
	 * Returns the current session's tags.
	 * </p>
	 * 
	 * @return the current session's tags
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if not in a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifySession#sessionTags()
	 */
	public List<String> currentSessionTags() throws CollabrifyException {
		return currentSession().sessionTags();
	}

	/**
	 * <p>
	 * Returns the display name of this <code>CollabrifyClient</code>. The display name is not
	 * unique and can be duplicated by other users in the same session or by other
	 * <code>CollabrifyClient</code>s.
	 * </p>
	 * 
	 * @return the display name of this <code>CollabrifyClient</code>
	 */
	public String displayName() {
		return displayName;
	}

	/**
	 * <p>
	 * Returns the gmail or alias of this <code>CollabrifyClient</code> as given to its
	 * constructor.
	 * </p>
	 * 
	 * @return the gmail or alias of this <code>CollabrifyClient</code>
	 */
	public String gmail() {
		return gmail;
	}

	/**
	 * <p>
	 * Returns <code>true</code> if the client still has outstanding events to be sent;
	 * <code>false</code> if the client has no events to be sent. A broadcasted event will
	 * be counted as still pending until the event has been received back from the session or a
	 * <code>BroadcastException</code> has been reported indicating that it failed to broadcast.
	 * </p>
	 * 
	 * @return <code>true</code> if the client still has outstanding events to be sent;
	 *         <code>false</code> if the client has no events to be sent.
	 */
	public boolean hasPendingEvents() {
		// The set is empty after reset or once every broadcast has come back or failed.
		return sridSet != null && !sridSet.isEmpty();
	}

	/**
	 * <p>
	 * Returns <code>true</code> if we are connected to valid session; <code>false</code> if we
	 * aren't. This will return <code>false</code> while we are still in the process of joining
	 * or creating the session.
	 * </p>
	 * 
	 * @return <code>true</code> if we are connected to valid session; <code>false</code> if we
	 *         aren't.
	 */
	public boolean inSession() {
		Utils.printMethodName(TAG);
		return joined.get();
	}

	/**
	 * <p>
	 * Same as <code>joinSession(long, String, false)</code>.
	 * </p>
	 * 
	 * @param sessionId_
	 *            the ID of the active session to join
	 * @param password_
	 *            the password of the session or <code>null</code> if no password is necessary to
	 *            join
	 * @throws ConnectException
	 *             exceptions that can be thrown while attempting to join the session
	 * @throws CollabrifyException
	 *             if there is no internet connection, the client is already in a session, or
	 *             the client is already joining, creating or leaving a session
	 * 
	 * @see edu.umich.imlc.collabrify.client.CollabrifyClient#joinSession(long, String, boolean)
	 */
	public void joinSession(long sessionId_, String password_) throws ConnectException, CollabrifyException {
		Utils.printMethodName(TAG);

		preConnectCheck();

		connectSessionTask = new AsyncJoinSession(cci, sessionId_, password_, false, REQUEST_RETRIES);
		MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * <p>
	 * Joins an active session by looking up the session ID and creates a
	 * <code>CollabrifySession</code> object as a representation.
	 * </p>
	 * 
	 * @param sessionId_
	 *            the ID of the active session to join
	 * @param password_
	 *            the password of the session or <code>null</code> if no password is necessary
	 *            to join
	 * @param startPaused
	 *            <code>true</code> if you want the session to start up in a paused state;
	 *            <code>false</code> otherwise. Baseless sessions are paused as soon as the join
	 *            completes, those with bases as soon as the base is retrieved.
	 * @throws ConnectException
	 *             exceptions that can be thrown while attempting to join the session
	 * @throws CollabrifyException
	 *             if there is no internet connection, the client is already in a session, or
	 *             the client is already joining, creating or leaving a session
	 */
	public void joinSession(long sessionId_, String password_, boolean startPaused)
			throws ConnectException, CollabrifyException {
		Utils.printMethodName(TAG);

		preConnectCheck();

		connectSessionTask = new AsyncJoinSession(cci, sessionId_, password_, startPaused, REQUEST_RETRIES);
		MainThreadTaskDispatcher.dispatchAsync(connectSessionTask, AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * <p>
	 * Removes oneself from the session even if it is the owner of the session. End the session if
	 * <code>deleteSession_</code> is true (can only be done if the user is also the owner of the session).
	 * Ends the session even if other users are still in it
	 * </p>
	 * 
	 * @param deleteSession_
	 *            whether or not the session should be ended, and all data associated with it
	 *            deleted from the backend
	 * @throws LeaveException
	 * 			if the session is to be deleted by someone who isn't the owner, or the client is
	 * 			already joining, creating or leaving a session
	 * @throws CollabrifyException
	 * 			a <code>CollabrifyRecoverableException</code> if there is no internet connection
	 */
	public void leaveSession(boolean deleteSession_) throws LeaveException, CollabrifyException {
		Utils.printMethodName(TAG);

		connectivityCheck();

		// When not in a session this method does nothing and raises no error.
		if (joined.get()) {

			// The owner check runs before the pending flag is set, so a refused delete leaves the
			// client able to try again.
			if (deleteSession_ && currentSession.owner().getId() != participantId) {
				throw new LeaveException("Cannot delete session if you're not the owner");
			}

			// This shares the pending flag with create and join, so a leave cannot overlap a
			// connect in progress.
			if (!pending.compareAndSet(false, true)) {
				throw new LeaveException("Already in the process of joining/creating/leaving a session.");
			}

			if (deleteSession_) {
				MainThreadTaskDispatcher.dispatchAsync(
						new AsyncEndSession(cci, REQUEST_RETRIES),
						AsyncTask.SERIAL_EXECUTOR);

			} else {
				MainThreadTaskDispatcher.dispatchAsync(
						new AsyncLeaveSession(cci, REQUEST_RETRIES),
						AsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	/**
	 * <p>
	 * Check would determine whether or not the CollabrifyClient should get only the newest event.
	 * </p>
	 * 
	 * @return the state of <code>getLatest</code> upon construction; <code>true</code> or
	 *         <code>false</code>
	 */
	public boolean onlyGetLatestEvent() {
		return getLatest;
	}

	/**
	 * <p>
	 * Stops the client from delivering any processed events to the user from this point onward.
	 * Events will still be queued internal to the app. This only needs to be called if the client
	 * is in a resumed state. If the session is create/joined with the client in a paused state, it
	 * is not necessary to call this method immediately after joining nor creating.
	 * </p>
	 * 
	 * @see {@link #resumeEvents()}
	 */
	public void pauseEvents() {
		Utils.printMethodName(TAG);
		eventQueue.stopProcessingEvents();
	}

	/**
	 * <p>
	 * This will prevent late comers to your session from joining. This call is synchronous and
	 * blocks until the request has completed. An error reported by the request is thrown from
	 * this method instead of being passed to the listener.
	 * </p>
	 * <p>
	 * Only the session owner can use this method; otherwise, an
	 * <code>PreventFurtherJoinException("Not Owner")</code> will be thrown synchronously.
	 * </p>
	 * 
	 * @throws InterruptedException
	 *             if this method is cutoff prematurely while waiting
	 * @throws CollabrifyException
	 *             if not in a session, not the owner, or the request failed
	 * @throws ExecutionException
	 *             if the request task ends with an exception
	 * 
	 */
	public void preventFurtherJoins() throws InterruptedException, CollabrifyException, ExecutionException {
		Utils.printMethodName(TAG);
		if (!inSession()) {
			throw new PreventFurtherJoinException("not in session");
		} else if (currentSession().owner().getId() != currentSessionParticipantId()) {
			throw new PreventFurtherJoinException("Not Owner");
		}

		// Anonymous classes need a final reference, so a holder carries the error out of onError.
		class CollabrifyExceptionHolder {
			CollabrifyException e = null;
		};
		final CollabrifyExceptionHolder holder = new CollabrifyExceptionHolder();

		AsyncPreventFurtherJoin apfj = new AsyncPreventFurtherJoin(new AsyncPreventFurtherJoin.PreventFurtherJoinInterface() {

			@Override
			public void setPending(boolean pending) {
				cci.setPending(pending);
			}

			@Override
			public long participantId() {
				return cci.participantId();
			}

			@Override
			public void onError(CollabrifyException e) {
				holder.e = e;
			}

			@Override
			public String gmail() {
				return cci.gmail();
			}

			@Override
			public String displayName() {
				return cci.displayName();
			}

			@Override
			public String baseURL() {
				return cci.baseURL();
			}

			@Override
			public String accountGmail() {
				return cci.accountGmail();
			}

			@Override
			public String accessToken() {
				return cci.accessToken();
			}

			@Override
			public void updateOrderId(long newOrderId) {
				cci.updateOrderId(newOrderId);

			}

			@Override
			public String sessionPassword() {
				return cci.sessionPassword();
			}

			@Override
			public long lastOrderId() {
				return cci.lastOrderId();
			}

			@Override
			public CollabrifySession currentSession() {
				return cci.currentSession();
			}

			@Override
			public void preventFurtherJoinDone() {
				//nothing to do
			}
		}, REQUEST_RETRIES);

		MainThreadTaskDispatcher.dispatchAsync(apfj, AsyncTask.SERIAL_EXECUTOR);
		// This blocks the caller until the task completes. Errors reach the caller through holder,
		// not through the listener.
		apfj.get();
		if (holder.e != null)
			throw holder.e;

	}

	/**
	 * <p>
	 * Requests a list of sessions from the backend that match the given tags. The result is
	 * delivered to <code>listener.onReceiveSessionList</code>; sessions whose base file is not
	 * complete are left out. If there is some sort of error when contacting the backend,
	 * <code>listener.onError</code> will be triggered.
	 * </p>
	 * 
	 * @param tags
	 *            list of strings to be matched to the tag of each session
	 * @throws CollabrifyException
	 *             a <code>CollabrifyRecoverableException</code> if there is no internet connection
	 */
	public void requestSessionList(List<String> tags) throws CollabrifyException {
		Utils.printMethodName(TAG);
		connectivityCheck();
        MainThreadTaskDispatcher.dispatchAsync(new AsyncGetSessionList(cci, tags, REQUEST_RETRIES),
                AsyncTask.SERIAL_EXECUTOR); 
	}

	/**
	 * <p>
	 * Starts processing events and delivers them to the user in the order they were received. This
	 * needs to be called to restart processing events whether the client was paused upon joining
	 * a session, or the client was paused with <code>pauseEvents()</code>.
	 * </p>
	 * 
	 * @see #pauseEvents()
	 */
	public void resumeEvents() {
		Utils.printMethodName(TAG);
		eventQueue.resumeProcessingEvents();
	}

	/**
	 * <p>
	 * Enables session logging. This must be called before a session is created or joined.
	 * This logging feature could be used for debugging and recovering events, but should be
	 * used cautiously in a live environment.
	 * </p>
	 * 
	 * @param log whether or not logging should be enabled for a created or joined session
	 */
	public void setLogEnabled(boolean log) {
		this.log = log;
	}

	/**
	 * The server's base URL: the system property <code>collabrify.baseURL</code>, else BASE_URL.
	 */
	protected String baseURL() {
		return System.getProperty("collabrify.baseURL", BASE_URL);
	}

	protected ChannelAPI channelAPI() throws InterruptedException, ExecutionException {
		Utils.printMethodName(TAG);
		// The channel is built once per client and reused across sessions; reset only closes it.
		if (channelApi == null) {
			// Construction goes through the dispatcher and waits on the future, so the constructor
			// returns only once the channel exists.
			channelApi = MainThreadTaskDispatcher.dispatchFutureTask(new FutureTask<ChannelAPI>(new Callable<ChannelAPI>() {

				@Override
				public ChannelAPI call() throws Exception {
					Utils.printMethodName(TAG);
					ChannelAPI result = new ChannelAPI(mContext,
							"https://talkgadget.google.com/talkgadget/channel.js");
					result.setLogging(true);
					result.addListener(new ChannelAPI.ChannelAPIEventListener() {

						@Override
						public void onChannelAPIClosed() {
							Utils.printMethodName(TAG);
						}

						@Override
						public void onChannelAPIError(String code, String description) {
							Utils.printMethodName(TAG);
							Log.e(TAG, "Channel API error code [" + code + "]: " + description);
						}

						@Override
						public void onChannelAPIOpen() {
							Utils.printMethodName(TAG);
						}

						@Override
						public void onChannelAPIUpdateEvent(String message) {
							Utils.printMethodName(TAG);
							try {
								// Each message is a Base64 protobuf notification. A message that
								// fails to parse is logged and dropped.
								CollabrifyNotification_PB notification = CollabrifyNotification_PB.parseFrom(Base64
										.decode(message, Base64.DEFAULT));
								switch (notification.getNotificationMessageType()) {
									case ADD_EVENT_NOTIFICATION:
										Notification_AddEvent_PB addEvent = Notification_AddEvent_PB.parseFrom(notification
												.getPayload());
										// The push only carries the new order ID; the event itself
										// is fetched separately.
										currentSession.updateCurrentOrderId(addEvent.getOrderId());
										getEvent();
										break;
									case ADD_PARTICIPANT_NOTIFICATION:
										Notification_AddParticipant_PB addParticipant = Notification_AddParticipant_PB
												.parseFrom(notification.getPayload());

										CollabrifyParticipant p = new CollabrifyParticipant(addParticipant.getParticipantId(),
												addParticipant.getParticipantDisplayName(),
												addParticipant.getParticipantGmail(), System.currentTimeMillis());

										currentSession.addParticipant(p);
										listener.onParticipantJoined(p);
										break;
									case END_SESSION_NOTIFICATION:
										Notification_EndSession_PB endSession = Notification_EndSession_PB.parseFrom(notification
												.getPayload());

										// An end notice for a different session ID is ignored.
										if (currentSession != null && Long.valueOf(endSession.getSessionId()).equals(currentSession.id())) {
											currentSession.endSession();
											listener.onSessionEnd(currentSession.id());
										}
										break;
									case REMOVE_PARTICIPANT_NOTIFICATION:
										Notification_RemoveParticipant_PB removeParticipant = Notification_RemoveParticipant_PB
												.parseFrom(notification.getPayload());
										CollabrifyParticipant removed = currentSession.removeParticipant(removeParticipant
												.getParticipantId());
										if (removed != null) {
											listener.onParticipantLeft(removed);
										}
										break;
									case ON_CHANNEL_CONNECTED_NOTIFICATION:
										//on connect, remove any participants that are not on the session.
										//if someone left the session while out, we won't get their remove
										//notifications
										//this assumes that on connected messages will NOT arrive from a channel
										//you were already connected to
										Notification_OnChannelConnected_PB channelConnected = Notification_OnChannelConnected_PB.parseFrom(notification.getPayload());
										// This reconciles the participant list with the server's
										// set after a reconnect, then fetches details for the
										// returned IDs.
										List<Long> toUpdate = currentSession.onChannelConnectSynchronization(ImmutableSet.copyOf(channelConnected.getParticipantIdList()));
										MainThreadTaskDispatcher.dispatchAsync(
												new AsyncGetParticipant(cci, toUpdate, REQUEST_RETRIES), AsyncTask.SERIAL_EXECUTOR);
										break;
									case PREVENT_FURTHER_JOINS_NOTIFICATION:
										listener.onFurtherJoinsPrevented();
									default:
										break;
								}
							} catch (InvalidProtocolBufferException e) {
								Log.e(TAG, "channelUpdate", e);
							}
						}
					});
					return result;
				}
			}));
		}
		return channelApi;
	}

	private CollabrifySession currentSession() throws CollabrifyException {
		if (!joined.get()) {
			throw new CollabrifyRecoverableException("not in session");
		} 
		return currentSession;
	}

	/**
	 * Fetches are only queued while joined, so late notifications after reset dispatch nothing.
	 */
	private synchronized void getEvent() {
		Utils.printMethodName(TAG);
		if (joined.get()) {
			MainThreadTaskDispatcher.dispatchAsync(
					new AsyncGetEvent(cci, getLatest, REQUEST_RETRIES), GET_EVENT_EXECUTOR);

		}
	}

	private void connectivityCheck() throws CollabrifyException {
		Utils.printMethodName(TAG);
		if (!isOnline()) {
			throw new CollabrifyRecoverableException("No internet connection");
		}
	}

	private void preConnectCheck() throws CollabrifyException {
		Utils.printMethodName(TAG);

		connectivityCheck();

		// The joined check comes before the pending flag is claimed, so a client already in a
		// session fails without touching pending.
		if (joined.get()) {
			throw new CollabrifyRecoverableException("Already in a session");
		}

		// The compare-and-set lets only one create, join or leave run at a time. A second caller
		// fails here instead of starting a parallel connect. The flag is cleared by the done
		// callbacks, by reset, or when a base file's first chunk cannot be read.
		if (!pending.compareAndSet(false, true)) {
			throw new CollabrifyRecoverableException("Already in the process of joining/creating/leaving a session.");
		}
	}

	private boolean isOnline() {
		Utils.printMethodName(TAG);
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, or one that is not connected, the client counts as offline.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private CollabrifySessionLogger instantiateSessionLogger() {
		if (log) {
			try {
				return new CollabrifySessionLoggerImpl(currentSession, sessionPassword, cci, mContext);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A no-op logger is returned when logging is off or the real logger fails to open, so
		// callers never need a null check.
		return new CollabrifySessionLogger() {

			@Override
			public void logSessionError(Exception e) {		
			}

			@Override
			public void logLeaveSession() {
			}

			@Override
			public void logEvent(CollabrifyEvent_PB event) {								
			}

			@Override
			public void logBaseFile(File baseFile) {
			}

			@Override
			public void cleanup() {
			}
		};
	}

	/**
	 * This method will return up to 2 MB (max chunk size allowed)
	 * If it can't return 2 MB, it will return a byte array
	 * the same size of data returned as the returned byte array's length. If there is no data 
	 * left, it will return null.
	 * @return the byte array of the chunk just read, null if no data left.
	 * @throws IOException 
	 */ 
	public byte[] readBaseFileChunk() throws IOException {		
		byte[] chunk = new byte[MAX_BASE_FILE_CHUNK_SIZE];
		// A single read call may return fewer bytes than asked for even when more data follows, so
		// a short chunk does not by itself mean the end of the stream. Only -1 marks the end.
		int read = baseFileInputStream.read(chunk, 0, MAX_BASE_FILE_CHUNK_SIZE);
		if (read == -1) {
			// A null chunk is the end signal; addToBaseFileDone uses it to finish the upload.
			chunk = null;
		} else if (read < MAX_BASE_FILE_CHUNK_SIZE) {
			// The buffer is trimmed to the bytes actually read. For example, a 500-byte read
			// yields a 500-byte array rather than a 2 MB array with zero padding. A read that
			// fills all 2,097,152 bytes returns the buffer unchanged.
			chunk = Arrays.copyOf(chunk, read);
		}
		return chunk;
	}

	/*
	 * Sets all state to its initial setting in case the client is reused.
	 */
	private void reset() {
		Utils.printMethodName(TAG);
		// The channel is closed first so no further notifications act on the state being cleared.
		channelApi.close();
		eventQueue.reset();
		sessionPassword = null;
		lastOrderId.set(-1);
		sridCounter.set(1);
		sridSet.clear();
		oidMap.clear();
		currentSession = null;
		timeAdjustmentValue = 0;

		// Base file streams still open after a leave or an error during an upload or download are
		// closed before they are dropped.
		for (Closeable stream : new Closeable[] { baseFileInputStream, baseFileOutputStream }) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				// Already closed or broken: nothing left to release.
			}
		}
		baseFileInputStream = null;
		baseFileOutputStream = null;

		// The temp base file is deleted on every reset, including after errors.
		if (tempBaseFile != null && tempBaseFile.exists()) {
			tempBaseFile.delete();
		}
		tempBaseFile = null;

		sessionLogger = null;

		// joined and pending are cleared last, so a new connect cannot pass preConnectCheck while
		// state is still being cleared.
		joined.set(false);
		pending.set(false);
	}

	private interface CollabrifyClientInterface
	extends AsyncBaseTask.BaseTaskInterface,
	AsyncAddEvent.AddEventInterface,
	AsyncAddToBaseFile.AddToBaseFileInterface,
	AsyncConnectTask.ConnectInterface,
	AsyncLeaveSession.LeaveInterface,
	AsyncGetBaseFileChunk.GetBaseFileChunkInterface,
	AsyncGetEvent.GetEventInterface,
	AsyncGetSessionList.GetSessionListInterface,
	CollabrifyEventQueueManager.EventQueueInterface,
	AsyncGetSession.GetSessionInterface,
	AsyncGetParticipant.GetParticipantInterface
	{};
}
