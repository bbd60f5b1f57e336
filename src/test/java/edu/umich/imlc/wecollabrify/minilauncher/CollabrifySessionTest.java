/*
 * Runs three scenarios with the signed-in app on one side. On the other side is Peer, a bare
 * CollabrifyClient registered with StandIns so it leaves its session at teardown. Peer extends
 * Recorder, whose log and session list the tests poll with waitFor while the main looper runs, and
 * it also keeps every event payload it receives, in order. Dialogs are reached through
 * ShadowDialog.getLatestDialog and toasts through ShadowToast. Activities the app starts are read
 * from the shadow application and built from their intents. Both sides send WeMap ADD_NODE packets
 * from addNode, so arrival is checked through the node titles in the map's model. The tests cover
 * creating from the editor, joining from the search screen, and leaving without ending plus a
 * search with the Collabrify server down.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyClientTest.Recorder;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapEventType_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapFile_PB;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.wemap.Node;
import edu.umich.imlc.wecollabrify.wemap.WeMapActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The app's live sharing: sessions made from an editor and joined from the session search. */
@RunWith(RobolectricTestRunner.class)
public class CollabrifySessionTest {
	private static final String ACCOUNT = "ada@example.com";
	/**
	 * The tag expected first in a WeMap session's tags, ahead of the class name, as the first test
	 * checks.
	 */
	private static final String WEMAP = Globals.HIDDEN_TAG_PREFIX + "WeMap";
	@Rule
	public final StandIns standIns = new StandIns();
	private Globals gv;

	@Before
	public void signIn() throws Exception {
		gv = standIns.signIn(ACCOUNT, "Ada Lovelace");
	}

	@Test
	public void aSessionCreatedFromAnEditorSharesTheFileAndEventsBothWaysUntilItsCreatorEndsIt() throws Exception {
		ActivityController<WeMapActivity> controller = openMap("Solar system", node("Sun"));
		WeMapActivity map = controller.get();
		TextView status = (TextView) map.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button);
		// Out of session the status button reads Create Session, and tapping it opens the create
		// dialog.
		assertEquals("Create Session", text(status));
		assertEquals("Solar system", text(map.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)));

		status.performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		assertEquals("Create Session", text(create.findViewById(R.id.wecollabrify_alert_dialog_header_title_tv)));
		type(create, R.id.classACTV, "Class 5");
		type(create, R.id.teamACTV, "Planets");
		((CheckBox) create.findViewById(R.id.passwordCheckBox)).setChecked(true);
		type(create, R.id.passwordEditText, "pw");
		create.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		// Creation ends on background work, so both the status text and the toast are polled.
		waitFor(() -> "In Session".equals(text(status)) && ShadowToast.showedCustomToast("Session Created!", R.id.customToastTV));

		Peer bob = new Peer("bob");
		// bob searches by class name and expects one session, tagged with the WeMap tag then the
		// class, and named after the team typed in.
		CollabrifySession found = bob.find("Class 5");
		assertEquals(Arrays.asList(WEMAP, "Class 5"), found.sessionTags());
		assertEquals("Planets", found.name());
		assertTrue(found.isPasswordProtected());
		bob.client.joinSession(found.id(), "pw");
		// bob's log gains a base file entry once the map's content reaches him, and its first node
		// shows the editor shared its current map.
		waitFor(() -> bob.log.contains("base file"));
		WeMapFile_PB base = WeMapFile_PB.parseDelimitedFrom(new ByteArrayInputStream(bob.baseFile));
		assertEquals("Sun", base.getNode(0).getTitle());
		// A participant appears under the user ID given to its client, bob@x.
		waitFor(() -> ShadowToast.showedCustomToast("User bob@x has joined the session!", R.id.customToastTV));

		status.performClick();
		Dialog connected = ShadowDialog.getLatestDialog();
		assertEquals("Connected!", text(connected.findViewById(R.id.wecollabrify_alert_dialog_header_title_tv)));
		assertEquals("Class 5", text(connected.findViewById(R.id.className)));
		assertEquals("Planets", text(connected.findViewById(R.id.teamName)));
		assertEquals("2", text(connected.findViewById(R.id.numSessionParticipants)));
		ListView participants = (ListView) connected.findViewById(R.id.statusSessionParticipants);
		// The test accepts bob in either of the first two rows.
		assertTrue(Arrays.asList(participants.getAdapter().getItem(0), participants.getAdapter().getItem(1)).contains("bob@x"));
		connected.findViewById(R.id.wecollabrify_alert_dialog_neutral_button).performClick();

		bob.client.broadcast(addNode("Moon"), "");
		waitFor(() -> titles(map).contains("Moon"));
		assertTrue(map.broadcastEvent(addNode("Mars"), ""));
		// bob also receives his own broadcast, so his events hold Moon first and the map's Mars
		// second.
		waitFor(() -> bob.events.size() == 2);
		assertEquals("Mars", WeMapBaseEvent_PB.parseFrom(bob.events.get(1)).getAddNodeEvent().getNode().getTitle());

		controller.pause();
		bob.client.broadcast(addNode("Venus"), "");
		// While the map is paused the client still retrieves up to order ID 2 and the looper runs,
		// yet Venus stays out of the model until the activity is stopped and started again.
		waitFor(() -> bob.events.size() == 3 && retrieved(gv.myCollabrifyClient()) == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(titles(map).contains("Venus"));
		controller.stop().restart().start().resume();
		waitFor(() -> titles(map).contains("Venus"));
		controller.pause().resume(); // a translucent screen came and went; the map was never stopped
		// After a pause and resume without a stop, events go on reaching the model straight away.
		bob.client.broadcast(addNode("Earth"), "");
		waitFor(() -> titles(map).contains("Earth"));

		map.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		Dialog leaving = ShadowDialog.getLatestDialog();
		assertEquals("Would you like to end this session?", text(leaving.findViewById(R.id.messageTV)));
		// Confirming ends the session: bob's log records end with the session ID, and the launcher
		// is started.
		leaving.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		waitFor(() -> bob.log.contains("end " + found.id()) && map.isFinishing());
		assertEquals(MiniFileLauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theSessionSearchFindsAPeersSessionAndJoiningItWithItsPasswordOpensTheFileWithItsEvents() throws Exception {
		Peer bob = new Peer("bob");
		WeMapFile_PB.Builder file = WeMapFile_PB.newBuilder().setFileId("f1").setFileName("Food web")
				.addNode(node("Grass").toPB());
		ByteArrayOutputStream base = new ByteArrayOutputStream();
		file.build().writeDelimitedTo(base);
		// bob creates a password-protected session from a one-node base file written
		// length-delimited, then waits until the upload of exactly that many bytes is logged.
		bob.client.createSessionWithBase("Food web", Arrays.asList(WEMAP, "Class 7"), "pw", 0,
				new ByteArrayInputStream(base.toByteArray()), false);
		waitFor(() -> bob.log.contains("uploaded " + base.size()));
		// Rabbit is sent after the base file, so the joiner must get both the base and later
		// events.
		bob.client.broadcast(addNode("Rabbit"), "");
		waitFor(() -> bob.events.size() == 1);

		JoinSessionActivity search = Robolectric.buildActivity(JoinSessionActivity.class).setup().get();
		View results = search.findViewById(R.id.collabrifySessionSearchResultsLL);
		TextView className = (TextView) search.findViewById(R.id.groupACTV);
		className.setText("Class 8");
		search.findViewById(R.id.searchButton).performClick();
		// A class with no sessions gives a toast and leaves the results hidden.
		waitFor(() -> ShadowToast.showedCustomToast("There are currently no session in this class!", R.id.customToastTV));
		assertEquals(View.GONE, results.getVisibility());
		className.setText("Class 7");
		search.findViewById(R.id.searchButton).performClick();
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		// Any edit to the class name hides the results at once, even a trailing space.
		className.setText("Class 7 ");
		assertEquals(View.GONE, results.getVisibility());
		className.setText("Class 7");
		// The neutral button runs the search again and shows the results.
		search.findViewById(R.id.wecollabrify_alert_dialog_neutral_button).performClick();
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		ListView sessions = (ListView) search.findViewById(R.id.sessionList);
		assertEquals(1, sessions.getAdapter().getCount());
		View panel = search.findViewById(R.id.wecollabrify_alert_dialog_root_ll); // the list fills it down to Refresh
		assertEquals(panel.getHeight() - panel.getPaddingBottom(), search.findViewById(R.id.wecollabrify_alert_dialog_footer_ll).getBottom());
		View row = sessions.getAdapter().getView(0, null, sessions);
		assertEquals("Food web", text(row.findViewById(R.id.sessionNameTV)));
		assertEquals("WeMap", text(row.findViewById(R.id.sessionType)));

		// A wrong password passes the dialog but is refused when joining.
		WeMapActivity refused = join(search, row, "wrong");
		waitFor(refused::isFinishing);
		assertTrue(ShadowToast.showedCustomToast("Error Code: java.lang.IllegalStateException: wrong password", R.id.customToastTV));
		// The editor finishes, the error toast carries the exception text, the search screen is
		// started again, and the app's client is out of session.
		assertEquals(JoinSessionActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(gv.myCollabrifyClient().inSession());

		// A fresh search screen is built because the first one finished when the editor started.
		search = Robolectric.buildActivity(JoinSessionActivity.class).setup().get();
		((TextView) search.findViewById(R.id.groupACTV)).setText("Class 7");
		search.findViewById(R.id.searchButton).performClick();
		ListView list = (ListView) search.findViewById(R.id.sessionList);
		waitFor(() -> list.getAdapter() != null);
		WeMapActivity map = join(search, list.getAdapter().getView(0, null, list), "pw");
		waitFor(() -> ShadowToast.showedCustomToast("Session Joined!", R.id.customToastTV));
		// The joined map holds the base file's Grass, then bob's Rabbit, in that order.
		assertEquals(Arrays.asList("Grass", "Rabbit"), titles(map));
		assertEquals("Food web", text(map.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)));
		assertEquals("In Session", text(map.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button)));
		waitFor(() -> bob.log.contains("participant joined " + ACCOUNT));
		map.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button).performClick();
		Dialog connected = ShadowDialog.getLatestDialog();
		assertEquals("Class 7", text(connected.findViewById(R.id.className)));
		assertEquals("2", text(connected.findViewById(R.id.numSessionParticipants)));
		connected.findViewById(R.id.wecollabrify_alert_dialog_neutral_button).performClick();

		// Leaving with true ends the session for everyone, which the app announces; compare the
		// plain leave in the next test.
		bob.client.leaveSession(true);
		waitFor(() -> ShadowToast.showedCustomToast("Session has been ended.", R.id.customToastTV));
		map.onBackPressed();
		Dialog leaving = ShadowDialog.getLatestDialog();
		// Once the session has ended, back offers a copy instead of ending the session, and the
		// copy dialog is filled in with the file's name.
		assertEquals("Would you like to save a copy of this file?", text(leaving.findViewById(R.id.messageTV)));
		leaving.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		Dialog copy = ShadowDialog.getLatestDialog();
		assertEquals("Food web", text(copy.findViewById(R.id.fileNameET)));
		type(copy, R.id.fileNameET, "My food web");
		copy.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		waitFor(map::isFinishing);
		// The copy reaches the cloud under the new name as the first file listed.
		assertEquals("My food web", NetworkOps.getListMetaData().getFile(0).getFileName());
	}

	@Test
	public void aCreatorLeavingKeepsTheSessionAndAJoinerLeavingWithoutACopyDropsTheFile() throws Exception {
		WeMapActivity pond = openMap("Pond", node("Frog")).get();
		pond.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		type(create, R.id.classACTV, "Class 9");
		type(create, R.id.teamACTV, "Pond");
		create.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		waitFor(() -> ShadowToast.showedCustomToast("Session Created!", R.id.customToastTV));
		Peer bob = new Peer("bob");
		CollabrifySession found = bob.find("Class 9");
		assertFalse(found.isPasswordProtected());
		// No password was set, so bob joins with null.
		bob.client.joinSession(found.id(), null);
		// Also waits until the Collabrify server reports bob's channel open for the session.
		waitFor(() -> bob.log.contains("base file") && standIns.collabrify.channelOpened(found.id(), "bob@x"));

		pond.onBackPressed();
		// The negative answer leaves without ending, so bob's log records the departure but no
		// end.
		ShadowDialog.getLatestDialog().findViewById(R.id.wecollabrify_alert_dialog_negative_button).performClick();
		waitFor(() -> bob.log.contains("participant left " + ACCOUNT) && pond.isFinishing());
		assertFalse(bob.log.contains("end " + found.id()));

		JoinSessionActivity search = Robolectric.buildActivity(JoinSessionActivity.class).setup().get();
		TextView className = (TextView) search.findViewById(R.id.groupACTV);
		className.setText("Class 9");
		// The keyboard's search action runs the same search as the button.
		className.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.sessionList);
		waitFor(() -> list.getAdapter() != null);
		// Without a password, tapping the row starts the editor directly, with no password dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WeMapActivity map = started(search);
		waitFor(() -> ShadowToast.showedCustomToast("Session Joined!", R.id.customToastTV) && titles(map).contains("Frog")
				&& standIns.collabrify.channelOpened(found.id(), ACCOUNT));

		bob.client.leaveSession(false);
		waitFor(() -> ShadowToast.showedCustomToast("User bob@x has left the session.", R.id.customToastTV));
		map.onBackPressed();
		// Declining the copy finishes the editor at once and removes the joined file from the
		// local database, leaving its map empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.wecollabrify_alert_dialog_negative_button).performClick();
		assertTrue(map.isFinishing());
		assertEquals(MiniFileLauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(gv.myDB().getMap(map.fileMeta.getId()).isEmpty());

		// Sessions are left before the Collabrify server stops, so the next search is the only
		// request that meets it stopped.
		standIns.leaveSessions();
		standIns.collabrify.stop();
		search = Robolectric.buildActivity(JoinSessionActivity.class).setup().get();
		AutoCompleteTextView recent = (AutoCompleteTextView) search.findViewById(R.id.groupACTV);
		// The class searched earlier is offered first among the class field's suggestions.
		assertEquals("Class 9", recent.getAdapter().getItem(0));
		recent.setText("Class 9");
		recent.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> ShadowToast.showedCustomToast("Error receiving class list", R.id.customToastTV));
		// Back from the search screen returns to the launcher.
		search.onBackPressed();
		assertTrue(search.isFinishing());
		assertEquals(MiniFileLauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Taps the session's row in the search results, gives the password, and opens the editor started. */
	private WeMapActivity join(JoinSessionActivity search, View row, String password) {
		ListView list = (ListView) search.findViewById(R.id.sessionList);
		list.performItemClick(row, 0, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Enter Password", text(ask.findViewById(R.id.wecollabrify_alert_dialog_header_title_tv)));
		// The first tap, with the field still empty, is refused, and the looper is run so that
		// toast can be checked.
		ask.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedCustomToast("You must enter a valid password!", R.id.customToastTV));
		type(ask, R.id.sessionNameEditText, password);
		ask.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		return started(search);
	}

	private WeMapActivity started(Activity from) {
		// The source screen finishes when it starts the editor, and the editor is built from the
		// recorded intent.
		assertTrue(from.isFinishing());
		Intent editor = nextStarted();
		assertEquals(WeMapActivity.class.getName(), editor.getComponent().getClassName());
		return Robolectric.buildActivity(WeMapActivity.class, editor).setup().get();
	}

	/** Opens a new map holding the given nodes in WeMap, as the launcher does. */
	private ActivityController<WeMapActivity> openMap(String name, Node... nodes) {
		InternalFileMetaData meta = new InternalFileMetaData(UUID.randomUUID().toString(), name, "WeMap", false);
		gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.WeMap, gv));
		for (Node n : nodes) {
			gv.myDB().addNode(meta.getId(), n);
		}
		Intent intent = new Intent(gv, WeMapActivity.class).putExtra("id", meta.getId())
				.putExtra("joiningSession", false).putExtra("firstTime", true);
		return Robolectric.buildActivity(WeMapActivity.class, intent).setup();
	}

	private static Node node(String title) {
		// Each node gets a fresh ID, so equal titles still make distinct nodes, while colour,
		// position and the empty last text are fixed.
		return new Node(UUID.randomUUID().toString(), Color.YELLOW, new Point(100, 100), title, "");
	}

	private static byte[] addNode(String title) {
		// The packet is built by WeMapActivity's own method, so the map decodes it and bob's copy
		// parses as WeMapBaseEvent_PB.
		return WeMapActivity.toProtoEventPacket(WeMapEventType_PB.ADD_NODE, node(title)).toByteArray();
	}

	private static List<String> titles(WeMapActivity map) {
		List<String> titles = new ArrayList<String>();
		for (Node n : map.mvc.getMap().getNodes()) {
			titles.add(n.getTitle());
		}
		return titles;
	}

	private static long retrieved(CollabrifyClient client) {
		try {
			// The checked exception is wrapped so the call can sit inside a waitFor condition,
			// which cannot throw it.
			return client.currentSessionLastRetrievedOrderId();
		} catch (CollabrifyException e) {
			throw new AssertionError(e);
		}
	}

	private static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private Intent nextStarted() {
		// Each call takes the next recorded start off the shadow's queue, so two calls return two
		// different starts.
		return shadowOf(gv).getNextStartedActivity();
	}

	/** Another participant: a plain Collabrify client that keeps the events it receives. */
	class Peer extends Recorder {
		final CollabrifyClient client;
		final List<byte[]> events = new ArrayList<byte[]>();

		Peer(String name) throws Exception {
			// Registered with StandIns, so the client leaves its session when the test ends.
			client = standIns.peer(new CollabrifyClient(RuntimeEnvironment.getApplication(), name + "@x", name, name + "@x",
					"token", false, this));
		}

		CollabrifySession find(String className) throws Exception {
			// Cleared first so the wait below sees only the answer to this request.
			sessions = null;
			client.requestSessionList(Arrays.asList(className));
			waitFor(() -> sessions != null);
			assertEquals(1, sessions.size());
			return sessions.get(0);
		}

		@Override
		public void onReceiveEvent(long orderId, int srid, String type, byte[] data, long millisSinceSent) {
			// Keeps Recorder's handling of the event and adds the payload in arrival order.
			super.onReceiveEvent(orderId, srid, type, data, millisSinceSent);
			events.add(data);
		}
	}
}
