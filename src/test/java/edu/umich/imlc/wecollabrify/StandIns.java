package edu.umich.imlc.wecollabrify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.MyDeskClient;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CollabrifyServer;
import standin.MyDeskServer;

/**
 * The MyDesk and Collabrify stand-ins on loopback for the length of a test, with the settings
 * mydesk.baseURL and collabrify.baseURL pointing the app at them. Before they stop, every
 * Collabrify client of the test leaves its session and the app's queued tasks end, so that no
 * request of one test reaches the next test's stand-ins or meets a stand-in that is stopping.
 */
public class StandIns extends ExternalResource {
	public MyDeskServer mydesk;
	public CollabrifyServer collabrify;
	private final List<CollabrifyClient> peers = new ArrayList<CollabrifyClient>();
	private NetworkInfo network;

	@Override
	protected void before() throws Exception {
		mydesk = MyDeskServer.start();
		collabrify = CollabrifyServer.start();
		System.setProperty("mydesk.baseURL", mydesk.baseURL());
		System.setProperty("collabrify.baseURL", collabrify.baseURL());
		// The network as the test starts, kept so leaveSessions can restore it if a test turned it
		// off.
		network = connectivity().getActiveNetworkInfo();
	}

	@Override
	protected void after() {
		try {
			leaveSessions();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.clearProperty("collabrify.baseURL");
			System.clearProperty("mydesk.baseURL");
			collabrify.stop();
			mydesk.stop();
		}
	}

	/**
	 * Registers the account in the MyDesk cloud and signs it in on this device under the name, as
	 * the sign-in screen does (a one-word name is both first and last name). Returns once the
	 * sync that the sign-in queued has ended, as a user sees the launcher's list after signing in.
	 */
	public Globals signIn(String account, String name) throws Exception {
		// At most two parts: "Ada Lovelace" gives Ada and Lovelace, "Ada" gives Ada as both, and
		// "Ada B C" gives Ada and "B C".
		String[] names = name.split(" ", 2);
		NetworkOps.createNewUser(names[0], names[names.length - 1], account);
		Globals gv = (Globals) RuntimeEnvironment.getApplication();
		MyDeskClient.signIn(gv, account, name);
		waitForQueuedTasks();
		return gv;
	}

	/** Another participant's Collabrify client: it leaves its session when the test ends. */
	public CollabrifyClient peer(CollabrifyClient client) {
		peers.add(client);
		return client;
	}

	/**
	 * The app's Collabrify client and every peer leave their sessions (with the network back on),
	 * and the tasks queued for them end. A test that stops a stand-in itself calls this first.
	 */
	public void leaveSessions() throws Exception {
		if (connectivity().getActiveNetworkInfo() == null) {
			shadowOf(connectivity()).setActiveNetworkInfo(network);
		}
		List<CollabrifyClient> clients = new ArrayList<CollabrifyClient>(peers);
		// the app's own client, if the test made one (Globals makes it when first asked for)
		CollabrifyClient own = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "collabrifyClient");
		if (own != null) {
			clients.add(own);
		}
		// Pending creates and joins settle first, so inSession gives their outcome.
		waitForQueuedTasks();
		for (CollabrifyClient client : clients) {
			if (client.inSession()) {
				try {
					client.leaveSession(false);
				} catch (LeaveException e) {
					// a leave is under way already
				}
				// The leave goes on in the background, so wait until the client reports it is out.
				waitFor(() -> !client.inSession());
			}
		}
		// Out of its session, a client's queued tasks end without a request; the second round
		// waits for what the first one's tasks queued in turn.
		waitForQueuedTasks();
		waitForQueuedTasks();
	}

	/**
	 * Waits until the tasks queued so far end: the AsyncTasks (Collabrify requests, file loads and
	 * saves), the Collabrify event fetches and sends, and the MyDesk client's cloud calls.
	 */
	public static void waitForQueuedTasks() throws InterruptedException {
		// Each executor gets a marker task that counts down when it runs. On a serial executor
		// that is only after every task queued before it.
		Executor[] executors = { AsyncTask.SERIAL_EXECUTOR, CollabrifyClient.GET_EVENT_EXECUTOR,
				ReflectionHelpers.getStaticField(MyDeskClient.class, "NETWORK") };
		CountDownLatch ended = new CountDownLatch(executors.length);
		for (Executor executor : executors) {
			executor.execute(ended::countDown);
		}
		// waitFor keeps the main looper running, so tasks that wait on the main thread can still
		// end.
		waitFor(() -> ended.getCount() == 0);
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds; fails
	 * after a minute, however busy the machine.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is on the wall clock, so time advanced on the looper does not extend it.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app did not get there in time");
			}
			// Real time and the looper's clock move by the same 20 ms, so delayed messages come
			// due as they would on a device.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
