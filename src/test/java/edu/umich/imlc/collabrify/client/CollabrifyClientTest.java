package edu.umich.imlc.collabrify.client;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.wecollabrify.StandIns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two (or three) clients against the Collabrify stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CollabrifyClientTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void createWithBaseFindByTagJoinWithPasswordBroadcastAndEnd() throws Exception {
		Recorder a = new Recorder(), b = new Recorder();
		CollabrifyClient owner = client("ann", a), joiner = client("bob", b);
		// One thousand bytes past the chunk limit makes the upload need more than one chunk; the
		// fixed seed gives the same bytes on every run.
		byte[] base = new byte[CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE + 1000];
		new Random(1).nextBytes(base);
		List<String> tags = Arrays.asList("#WeSketch", "Class 5");
		owner.createSessionWithBase("Sketch", tags, "pw", 0, new ByteArrayInputStream(base), false);
		await(a, "uploaded " + base.length);
		long id = owner.currentSessionId();

		// Asking for only one of the two tags still finds the session.
		joiner.requestSessionList(Arrays.asList("Class 5"));
		waitFor(() -> b.sessions != null);
		assertEquals(1, b.sessions.size());
		CollabrifySession found = b.sessions.get(0);
		assertEquals(id, found.id());
		assertEquals(tags, found.sessionTags());
		assertTrue(found.isPasswordProtected());

		// A wrong password only logs an error; the joiner stays outside the session and can try
		// again.
		joiner.joinSession(id, "wrong");
		await(b, "error INVALID_SESSION_PASSWORD");
		assertFalse(joiner.inSession());
		joiner.joinSession(id, "pw");
		await(b, "base file");
		// No event was broadcast yet, so the highest order id is -1; the second number is the base
		// file size.
		assertTrue(b.log.contains("joined -1 " + base.length));
		assertArrayEquals(base, b.baseFile);
		await(a, "participant joined bob@x");

		owner.broadcast("a1".getBytes(), "");
		joiner.broadcast("b1".getBytes(), "");
		owner.broadcast("a2".getBytes(), "");
		waitFor(() -> events(a).size() == 3 && events(b).size() == 3);
		// Each line is order id, sender's srid, data. Order ids run 0, 1, 2 across both senders in
		// send order; srid counts each client's own broadcasts from 1 and shows as -1 on the
		// receiving side.
		assertEquals(Arrays.asList("event 0 1 a1", "event 1 -1 b1", "event 2 2 a2"), events(a));
		assertEquals(Arrays.asList("event 0 -1 a1", "event 1 1 b1", "event 2 -1 a2"), events(b));
		assertTrue(a.log.containsAll(Arrays.asList("broadcast 0 1", "broadcast 2 2")));
		assertTrue(b.log.contains("broadcast 1 1"));
		assertFalse(owner.hasPendingEvents());

		// Passing true ends the session for everyone: the owner disconnects and the joiner gets
		// the end callback with the session id.
		owner.leaveSession(true);
		await(a, "disconnect");
		await(b, "end " + id);
		assertFalse(owner.inSession());
		joiner.leaveSession(false);
		await(b, "disconnect");
	}

	@Test
	public void joinReplaysEventsPauseHoldsThemAndLeaveAndPreventFurtherJoinsReachTheOthers() throws Exception {
		Recorder a = new Recorder(), b = new Recorder();
		CollabrifyClient owner = client("ann", a), joiner = client("bob", b);
		owner.createSession("Plain", Arrays.asList("t"), null, 0);
		waitFor(owner::inSession);
		long id = owner.currentSessionId();
		owner.broadcast("a0".getBytes(), "");
		owner.broadcast("a1".getBytes(), "");
		waitFor(() -> events(a).size() == 2);

		joiner.joinSession(id, null);
		waitFor(() -> events(b).size() == 2);
		// Two events were sent before joining, so the highest order id is 1, and the session has
		// no base file, so its size is 0.
		assertTrue(b.log.contains("joined 1 0"));
		assertEquals(Arrays.asList("event 0 -1 a0", "event 1 -1 a1"), events(b));
		await(a, "participant joined bob@x");

		// While paused the client still retrieves events, which lastRetrieved shows reaching order
		// id 2, but holds them back from the listener.
		joiner.pauseEvents();
		owner.broadcast("a2".getBytes(), "");
		waitFor(() -> lastRetrieved(joiner) == 2);
		// Draining queued tasks and the main looper lets any delivery that would happen run first,
		// so the count of 2 really shows the event held back.
		StandIns.waitForQueuedTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events(b).size());
		joiner.resumeEvents();
		waitFor(() -> events(b).size() == 3);
		assertEquals("event 2 -1 a2", events(b).get(2));

		// The owner blocks joins, the joiner hears of it and leaves, and a third client is then
		// refused.
		owner.preventFurtherJoins();
		await(b, "prevented");
		joiner.leaveSession(false);
		await(b, "disconnect");
		await(a, "participant left bob@x");
		Recorder c = new Recorder();
		client("cy", c).joinSession(id, null);
		await(c, "error FURTHER_JOINS_PREVENTED");
		owner.leaveSession(false);
		await(a, "disconnect");
	}

	@Test
	public void anUnreadableBaseFileLeavesTheClientFreeAndAnEmptyOneMakesAListableSession() throws Exception {
		Recorder a = new Recorder(), b = new Recorder();
		CollabrifyClient owner = client("ann", a);
		InputStream unreadable = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		};
		// Both overloads are tried; the failed reads must leave the client able to create the next
		// session.
		assertThrows(ConnectException.class,
				() -> owner.createSessionWithBase("Broken", Arrays.asList("Class 6"), null, 0, unreadable));
		assertThrows(ConnectException.class,
				() -> owner.createSessionWithBase("Broken", Arrays.asList("Class 6"), null, 0, unreadable, false));
		// An empty stream is a valid base file: the upload reports 0 bytes and the session is
		// listed by its tag.
		owner.createSessionWithBase("Empty", Arrays.asList("Class 6"), null, 0, new ByteArrayInputStream(new byte[0]), false);
		await(a, "uploaded 0");
		client("bob", b).requestSessionList(Arrays.asList("Class 6"));
		waitFor(() -> b.sessions != null);
		assertEquals("Empty", b.sessions.get(0).name());
		owner.leaveSession(true);
		await(a, "disconnect");
	}

	private CollabrifyClient client(String name, Recorder r) throws CollabrifyException {
		return standIns.peer(new CollabrifyClient(RuntimeEnvironment.getApplication(), name + "@x", name, name + "@x",
				"token", false, r));
	}

	private static long lastRetrieved(CollabrifyClient c) {
		// Wraps the checked exception so the call can sit inside a waitFor lambda.
		try {
			return c.currentSessionLastRetrievedOrderId();
		} catch (CollabrifyException e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> events(Recorder r) {
		List<String> events = new ArrayList<String>();
		// Copying to an array first avoids iterating the synchronized list while callback threads
		// append to it.
		for (String entry : r.log.toArray(new String[0])) {
			if (entry.startsWith("event ")) {
				events.add(entry);
			}
		}
		return events;
	}

	private static void await(Recorder r, String entry) throws InterruptedException {
		waitFor(() -> r.log.contains(entry));
	}

	/** Writes down each callback as a line. */
	public static class Recorder implements CollabrifyListener {
		/**
		 * Synchronized because callbacks append from other threads while the test reads.
		 */
		public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile so the test thread sees the list or file that a callback thread stored.
		 */
		public volatile List<CollabrifySession> sessions;
		public volatile byte[] baseFile;

		public void onError(CollabrifyException e) {
			log.add("error " + e.exceptionType());
		}

		public void onBroadcastDone(byte[] event, long orderId, long srid) {
			log.add("broadcast " + orderId + " " + srid);
		}

		public void onBaseFileUploadComplete(long baseFileSize) {
			log.add("uploaded " + baseFileSize);
		}

		public void onSessionCreated(CollabrifySession session) {
			log.add("created");
		}

		public void onDisconnect() {
			log.add("disconnect");
		}

		public void onBaseFileReceived(File file) {
			try {
				// The bytes are stored before the log line, so once await sees "base file" the
				// content is already there.
				baseFile = Files.readAllBytes(file.toPath());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			log.add("base file");
		}

		public void onReceiveSessionList(List<CollabrifySession> list) {
			sessions = list;
		}

		public void onSessionJoined(long maxOrderId, long baseFileSize) {
			log.add("joined " + maxOrderId + " " + baseFileSize);
		}

		public void onReceiveEvent(long orderId, int srid, String type, byte[] data, long millisSinceSent) {
			log.add("event " + orderId + " " + srid + " " + new String(data));
		}

		public void onParticipantJoined(CollabrifyParticipant p) {
			log.add("participant joined " + p.getGmail());
		}

		public void onSessionEnd(long sessionId) {
			log.add("end " + sessionId);
		}

		public void onParticipantLeft(CollabrifyParticipant p) {
			log.add("participant left " + p.getGmail());
		}

		public void onFurtherJoinsPrevented() {
			log.add("prevented");
		}
	}
}
