/*
 * Drives WeMapActivity under Robolectric the way a user would. Synthetic touch events go to the
 * MapViewController, and the tests press buttons in the dialogs those touches open. They then
 * check both the in-memory map (mvc.map) and the copy stored in the device database under the
 * static WeMapActivity.mapID. Each helper that touches or presses idles the main looper
 * afterwards, so dialogs and saves from one step exist before the next step reads
 * ShadowDialog.getLatestDialog(). Session tests pair the activity's own Collabrify client with a
 * second client from peer(), and use waitFor until events have crossed between them.
 */
package edu.umich.imlc.wecollabrify.wemap;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Direction_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapEventType_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapFile_PB;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * WeMap as a user works it: strokes and taps on the map, the node, link and colour dialogs, the
 * centre button; saving to MyDesk and sharing in a Collabrify session (stand-ins on loopback).
 * A map opens at scale 1 with the model's point (1840, 1765) at the view's top left corner.
 */
@RunWith(RobolectricTestRunner.class)
public class WeMapActivityTest {
	/**
	 * Account passed to StandIns.signIn before every test; the peer client signs in under a
	 * different account, so the two are separate participants.
	 */
	private static final String ACCOUNT = "ada@example.com";
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Globals returned by sign-in; they give the database (myDB) and the user's Collabrify client
	 * that the assertions read.
	 */
	private Globals gv;

	/**
	 * Runs before each test, so every test starts signed in with fresh Globals.
	 */
	@Before
	public void signIn() throws Exception {
		gv = standIns.signIn(ACCOUNT, "Ada Lovelace");
	}

	/**
	 * A stroke on an empty map opens Create Node, and the node lands at the stroke's centre in map
	 * coordinates. The stroke from (60, 80) to (100, 120) has centre (80, 100); adding the origin
	 * (1840, 1765) gives (1920, 1865). A tap at (80, 100) then hits that node and opens Edit Node.
	 * A stroke starting on the node moves it by the finger's travel, (10, 130), to (1930, 1995).
	 */
	@Test
	public void addANodeThenEditItsNameNotesAndColourThenMoveIt() {
		MapViewController mvc = newMap("Solar system").mvc;
		stroke(mvc, 60, 80, 100, 120);
		Dialog create = ShadowDialog.getLatestDialog();
		assertEquals("Create Node", text(create, R.id.wecollabrify_alert_dialog_header_title_tv));
		type(create, R.id.wemap_dialog_node_title_edittext, "Sun");
		type(create, R.id.wemap_dialog_node_notes_edittext, "a star");
		press(create, "Create");
		Node sun = stored("Sun");
		assertEquals(new Point(1920, 1865), sun.getLocation());
		assertEquals("a star", sun.getNote());
		assertEquals(1, mvc.map.getNodes().size());

		stroke(mvc, 80, 100);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Edit Node", text(edit, R.id.wecollabrify_alert_dialog_header_title_tv));
		assertEquals("Sun", text(edit, R.id.wemap_dialog_node_title_edittext));
		type(edit, R.id.wemap_dialog_node_title_edittext, "Sol");
		type(edit, R.id.wemap_dialog_node_notes_edittext, "our star");
		// Cancel in the picker leaves the swatch at its starting black, and OK then turns it red;
		// the stored colour is only checked after Save.
		assertEquals(0xFF000000, pickColour(edit, R.id.wemap_dialog_node_color_button_framelayout, R.id.wemap_dialog_node_color_display_view, WeMapColors.Gray, "Cancel"));
		assertEquals(0xFFFF0000, pickColour(edit, R.id.wemap_dialog_node_color_button_framelayout, R.id.wemap_dialog_node_color_display_view, WeMapColors.Red, "OK"));
		press(edit, "Save");
		Node sol = stored("Sol");
		assertEquals("our star", sol.getNote());
		assertEquals(0xFFFF0000, sol.getColor());
		assertEquals(0xFFFF0000, mvc.map.getNode(sol.getId()).getColor());

		// The stroke starts on the node, so it drags the node instead of making a new one; the
		// stored copy and the in-memory node both report the moved point.
		stroke(mvc, 80, 100, 90, 230);
		assertEquals(new Point(1930, 1995), stored("Sol").getLocation());
		assertEquals(new Point(1930, 1995), mvc.map.getNode(sol.getId()).getLocation());
	}

	/**
	 * Grass sits at screen (80, 100) and Rabbit at (220, 200), the centres of the strokes that
	 * made them. A stroke from one to the other opens Create Link, which names both ends in
	 * quotes. The same stroke reversed opens Edit Link for that link.
	 */
	@Test
	public void linkTwoNodesThenEditTheLinksNameDirectionAndColour() {
		MapViewController mvc = newMap("Food web").mvc;
		addNode(mvc, 60, 80, 100, 120, "Grass");
		addNode(mvc, 200, 180, 240, 220, "Rabbit");
		stroke(mvc, 80, 100, 220, 200);
		Dialog create = ShadowDialog.getLatestDialog();
		assertEquals("Create Link", text(create, R.id.wecollabrify_alert_dialog_header_title_tv));
		assertEquals("'Grass'", text(create, R.id.wemap_dialog_link_node_a_textview));
		assertEquals("'Rabbit'", text(create, R.id.wemap_dialog_link_node_b_textview));
		type(create, R.id.wemap_dialog_link_title_edittext, "feeds the rabbit");
		// The dialog's title text view shows a shortened form of the typed title, not the full
		// string.
		assertEquals("feeds ...", text(create, R.id.wemap_dialog_link_title_textview));
		press(create, "Create");
		Edge link = storedEdge();
		assertEquals("feeds the rabbit", link.getForwardTitle());
		assertEquals(Direction_PB.FORWARD, link.getDirection());

		stroke(mvc, 220, 200, 80, 100);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Edit Link", text(edit, R.id.wecollabrify_alert_dialog_header_title_tv));
		assertEquals("feeds the rabbit", text(edit, R.id.wemap_dialog_link_title_edittext));
		type(edit, R.id.wemap_dialog_link_title_edittext, "is eaten by");
		type(edit, R.id.wemap_dialog_link_notes_edittext, "in spring");
		// Each click on the direction button swaps its arrow drawable: right, then left, then both
		// ways. The last state is what Save stores as BIDIRECTIONAL.
		ImageView direction = (ImageView) edit.findViewById(R.id.wemap_dialog_link_direction_imagebutton);
		assertEquals(R.drawable.wemap_arrow_right, shadowOf(direction.getDrawable()).getCreatedFromResId());
		direction.performClick();
		assertEquals(R.drawable.wemap_arrow_left, shadowOf(direction.getDrawable()).getCreatedFromResId());
		direction.performClick();
		assertEquals(R.drawable.wemap_arrow_bi, shadowOf(direction.getDrawable()).getCreatedFromResId());
		pickColour(edit, R.id.wemap_dialog_link_color_button_framelayout, R.id.wemap_dialog_link_color_display_view, WeMapColors.Green, "OK");
		press(edit, "Save");
		Edge edited = storedEdge();
		assertEquals(link.getId(), edited.getId());
		assertEquals("is eaten by", edited.getForwardTitle());
		assertEquals("in spring", edited.getForwardNote());
		assertEquals(Direction_PB.BIDIRECTIONAL, edited.getDirection());
		assertEquals(WeMapColors.Green.getColor(gv), edited.getColor());
		// Editing changed the link's fields in place: the id is the same and the map still has one
		// edge.
		assertEquals(1, mvc.map.getEdges().size());
	}

	/**
	 * Earth at (80, 100) is linked to Moon at (220, 200) and to Mars at (220, 50). A link is
	 * deleted straight from its dialog's Delete button. A node asks for confirmation first, then
	 * goes with both its links, leaving Moon and Mars as the only two objects stored and shown.
	 */
	@Test
	public void deleteALinkThenANodeWithItsLinks() {
		MapViewController mvc = newMap("Planets").mvc;
		addNode(mvc, 60, 80, 100, 120, "Earth");
		addNode(mvc, 200, 180, 240, 220, "Moon");
		addNode(mvc, 200, 40, 240, 60, "Mars");
		addLink(mvc, 80, 100, 220, 200);
		addLink(mvc, 80, 100, 220, 50);
		assertEquals(2, edges().size());

		stroke(mvc, 80, 100, 220, 200);
		press(ShadowDialog.getLatestDialog(), "Delete");
		assertEquals(1, edges().size());
		assertEquals(1, mvc.map.getEdges().size());

		stroke(mvc, 80, 100);
		Dialog edit = ShadowDialog.getLatestDialog();
		press(edit, "Delete");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete node 'Earth'?", text(confirm, R.id.messageTV));
		press(confirm, "Yes");
		// Confirming the deletion also dismisses the Edit Node dialog underneath.
		assertFalse(edit.isShowing());
		assertEquals(0, edges().size());
		assertEquals(2, gv.myDB().getMap(WeMapActivity.mapID).size());
		assertEquals(2, mvc.map.getMapObjects().size());
	}

	/**
	 * Pressing centre first gives a known starting view. The two-finger drag then shifts the map
	 * 100 px in x and in y, so Vega, made at screen (160, 180), is hit at (260, 280). Pressing
	 * centre again brings it back to (160, 180).
	 */
	@Test
	public void centreBringsThePannedMapBack() {
		WeMapActivity activity = newMap("Stars");
		MapViewController mvc = activity.mvc;
		View centre = activity.findViewById(R.id.wemap_activity_editmap_center_button);
		centre.performClick();
		addNode(mvc, 140, 160, 180, 200, "Vega");
		// two fingers drag the map 100 px right and down
		touch(mvc, MotionEvent.ACTION_DOWN, 100, 100, 200, 100);
		// Pointer index 1 goes down, encoded in the action's pointer-index bits, so the gesture
		// has two fingers before the move.
		touch(mvc, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(mvc, MotionEvent.ACTION_MOVE, 200, 200, 300, 200);
		// Pointer 1 lifts before pointer 0, ending the two-finger gesture the way Android reports
		// it.
		touch(mvc, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 300, 200);
		touch(mvc, MotionEvent.ACTION_UP, 200, 200);
		stroke(mvc, 260, 280);
		assertEquals("Edit Node", text(ShadowDialog.getLatestDialog(), R.id.wecollabrify_alert_dialog_header_title_tv));
		press(ShadowDialog.getLatestDialog(), "Cancel");

		centre.performClick();
		stroke(mvc, 160, 180);
		assertEquals("Edit Node", text(ShadowDialog.getLatestDialog(), R.id.wecollabrify_alert_dialog_header_title_tv));
	}

	/**
	 * Builds the activity through an ActivityController instead of open(), because the test drives
	 * pause, stop and destroy itself after the activity finishes.
	 */
	@Test
	public void aClosedMapsAutoscrollThreadEnds() throws Exception {
		InternalFileMetaData meta = new InternalFileMetaData(UUID.randomUUID().toString(), "Stars", MyDeskFileTypes.WeMap.name(), false);
		gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.WeMap, gv));
		ActivityController<WeMapActivity> map = Robolectric.buildActivity(WeMapActivity.class,
				new Intent(gv, WeMapActivity.class).putExtra("id", meta.getId()).putExtra("joiningSession", false).putExtra("firstTime", true)).setup();
		// The thread is read before the screen closes and must be alive at first, so the later
		// check shows that closing stopped it.
		Thread edgeScroller = map.get().mvc.edgeScroller;
		assertEquals(true, edgeScroller.isAlive());
		map.get().findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		waitFor(map.get()::isFinishing);
		map.pause().stop().destroy(); // as the system ends a finished screen
		// Waits at most ten seconds for the thread to end; join returns either way, and the
		// assertion below decides.
		edgeScroller.join(10000);
		assertFalse(edgeScroller.isAlive());
	}

	@Test
	public void backSavesTheMapToMyDeskAndReopeningItShowsTheSameMap() throws Exception {
		WeMapActivity activity = newMap("Solar system");
		String localCopy = WeMapActivity.mapID;
		addNode(activity.mvc, 60, 80, 100, 120, "Sun");
		addNode(activity.mvc, 200, 180, 240, 220, "Earth");
		stroke(activity.mvc, 220, 200, 80, 100);
		Dialog link = ShadowDialog.getLatestDialog();
		type(link, R.id.wemap_dialog_link_title_edittext, "circles");
		pickColour(link, R.id.wemap_dialog_link_color_button_framelayout, R.id.wemap_dialog_link_color_display_view, WeMapColors.Blue, "OK");
		press(link, "Create");
		List<String> shown = describe(activity.mvc.map);

		activity.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		waitFor(activity::isFinishing);
		// The id was read into localCopy before back was pressed; after back the database holds no
		// file metadata under it.
		assertNull(gv.myDB().getFileMeta(localCopy));

		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
		ListView files = (ListView) launcher.findViewById(R.id.home_list);
		waitFor(() -> files.getAdapter().getCount() == 1);
		files.performItemClick(null, 0, files.getAdapter().getItemId(0));
		Intent[] opened = new Intent[1];
		// Drains started activities until one targets WeMapActivity and skips any others. opened
		// is a one-element array so the lambda can keep the match.
		waitFor(() -> {
			Intent next = shadowOf(gv).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(WeMapActivity.class.getName())) {
				opened[0] = next;
			}
			return opened[0] != null;
		});
		WeMapActivity reopened = open(opened[0]);
		assertEquals("Solar system", ((TextView) reopened.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)).getText().toString());
		assertEquals(shown, describe(reopened.mvc.map));
	}

	/**
	 * The peer creates the session from a base file holding only Sun, then broadcasts a Moon node.
	 * A user who joins afterwards must therefore see both the base file and the events sent so
	 * far. The user's Earth reaches the peer as an ADD_NODE event. The peer's MOVE and ADD_EDGE
	 * then update both the user's map and the stored file.
	 */
	@Test
	public void inASessionTheUsersEditsReachThePeerAndThePeersEditsShowOnTheMap() throws Exception {
		List<byte[]> peerEvents = Collections.synchronizedList(new ArrayList<byte[]>());
		CollabrifyClient peer = peer(peerEvents);
		Node sun = new Node(UUID.randomUUID().toString(), WeMapColors.Yellow.getColor(gv), new Point(2000, 2000), "Sun", "");
		ByteArrayOutputStream base = new ByteArrayOutputStream();
		WeMapFile_PB.newBuilder().setFileId("f").setFileName("Shared").addNode(sun.toPB()).build().writeDelimitedTo(base);
		// The tag list holds a hidden WeMap tag built from Globals.HIDDEN_TAG_PREFIX and a class
		// tag.
		peer.createSessionWithBase("Team", Arrays.asList(Globals.HIDDEN_TAG_PREFIX + "WeMap", "Class 5"), null, 0,
				new ByteArrayInputStream(base.toByteArray()), false);
		waitFor(peer::inSession);
		Node moon = new Node(UUID.randomUUID().toString(), WeMapColors.Gray.getColor(gv), new Point(2100, 2000), "Moon", "");
		peer.broadcast(WeMapActivity.toProtoEventPacket(WeMapEventType_PB.ADD_NODE, moon).toByteArray(), "");

		// the user joins: the map shows the session's file and the events made so far
		String id = UUID.randomUUID().toString();
		// The joining user's local file starts with an empty name and no base content; what the
		// map shows comes from the session.
		gv.myDB().addFile(new InternalFileMetaData(id, "", MyDeskFileTypes.WeMap.name(), false), null);
		Intent intent = new Intent(gv, WeMapActivity.class).putExtra("id", id).putExtra("firstTime", true)
				.putExtra("joiningSession", true).putExtra("sessionId", peer.currentSessionId());
		MapViewController mvc = open(intent).mvc;
		waitFor(() -> mvc.map.getNodes().size() == 2);
		assertEquals("Sun", mvc.map.getNode(sun.getId()).getTitle());
		assertEquals(WeMapColors.Gray.getColor(gv), mvc.map.getNode(moon.getId()).getColor());

		// the user's node reaches the peer
		addNode(mvc, 60, 80, 100, 120, "Earth");
		// The user's ADD_NODE is the second event the peer records, so it is read at index 1.
		waitFor(() -> peerEvents.size() == 2);
		WeMapBaseEvent_PB added = WeMapBaseEvent_PB.parseFrom(peerEvents.get(1));
		assertEquals(WeMapEventType_PB.ADD_NODE, added.getEventType());
		Node earth = new Node(added.getAddNodeEvent().getNode());
		assertEquals("Earth", earth.getTitle());
		// The joined map uses the same origin as a new one, so the stroke's centre (80, 100) again
		// lands at (1920, 1865).
		assertEquals(new Point(1920, 1865), earth.getLocation());

		// the peer moves it and links it to the sun: the user's map and file follow
		earth.setLocation(new Point(2300, 2100));
		peer.broadcast(WeMapActivity.toProtoEventPacket(WeMapEventType_PB.MOVE, earth).toByteArray(), "");
		// Edge from Sun to Earth with direction REVERSE; the null and empty arguments fill fields
		// the test does not check.
		Edge orbit = new Edge(UUID.randomUUID().toString(), WeMapColors.Blue.getColor(gv), null, Direction_PB.REVERSE, null,
				"orbits", "", "", "", sun.getId(), earth.getId());
		peer.broadcast(WeMapActivity.toProtoEventPacket(WeMapEventType_PB.ADD_EDGE, orbit).toByteArray(), "");
		waitFor(() -> mvc.map.getEdges().size() == 1);
		assertEquals(new Point(2300, 2100), mvc.map.getNode(earth.getId()).getLocation());
		assertEquals(new Point(2300, 2100), stored("Earth").getLocation());
		Edge shown = storedEdge();
		assertEquals("orbits", shown.getForwardTitle());
		assertEquals(Direction_PB.REVERSE, shown.getDirection());
		assertEquals(WeMapColors.Blue.getColor(gv), shown.getColor());
		peer.leaveSession(true);
	}

	/**
	 * Once the session has started, the network is removed, so none of the later edits can be
	 * sent. These are: editing the node, editing the link, moving, adding Moon, deleting the link,
	 * and deleting Earth with confirmation. The live map and the stored file must both end equal
	 * to the snapshot taken before.
	 */
	@Test
	public void inASessionEveryEditThatCannotBeSentIsRolledBack() throws Exception {
		WeMapActivity activity = newMap("Offline");
		MapViewController mvc = activity.mvc;
		addNode(mvc, 60, 80, 100, 120, "Sun");
		addNode(mvc, 200, 180, 240, 220, "Earth");
		addLink(mvc, 80, 100, 220, 200);
		gv.myCollabrifyClient().createSession("Team", Arrays.asList("Class 5"), null, 0);
		waitFor(activity::inSession);
		List<String> before = describe(mvc.map);
		// Setting the active network info to null makes the device report no connection.
		shadowOf((ConnectivityManager) gv.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		stroke(mvc, 80, 100);
		Dialog node = ShadowDialog.getLatestDialog();
		type(node, R.id.wemap_dialog_node_title_edittext, "Sol");
		type(node, R.id.wemap_dialog_node_notes_edittext, "a star");
		pickColour(node, R.id.wemap_dialog_node_color_button_framelayout, R.id.wemap_dialog_node_color_display_view, WeMapColors.Red, "OK");
		press(node, "Save");
		stroke(mvc, 80, 100, 220, 200);
		Dialog link = ShadowDialog.getLatestDialog();
		type(link, R.id.wemap_dialog_link_title_edittext, "orbits");
		link.findViewById(R.id.wemap_dialog_link_direction_imagebutton).performClick();
		pickColour(link, R.id.wemap_dialog_link_color_button_framelayout, R.id.wemap_dialog_link_color_display_view, WeMapColors.Green, "OK");
		press(link, "Save");
		stroke(mvc, 80, 100, 90, 230);
		addNode(mvc, 60, 250, 100, 290, "Moon");
		stroke(mvc, 80, 100, 220, 200);
		press(ShadowDialog.getLatestDialog(), "Delete");
		// (220, 200) is the screen point where Earth was created.
		stroke(mvc, 220, 200);
		press(ShadowDialog.getLatestDialog(), "Delete");
		press(ShadowDialog.getLatestDialog(), "Yes");

		assertEquals(before, describe(mvc.map));
		// The stored objects go into a fresh Map so describe can compare them the same way as the
		// live map.
		Map stored = new Map();
		stored.setObjs(gv.myDB().getMap(WeMapActivity.mapID));
		assertEquals(before, describe(stored));
	}

	/**
	 * The user links Grass to Rabbit, and the peer, which only records events, sends its own link
	 * from Rabbit to Grass. Once both arrive, the map keeps only the peer's link and holds three
	 * objects. The user's later edits come back from the session as events. They must leave the
	 * title "eats up", the peer's link id and Grass's moved point in place.
	 */
	@Test
	public void aPeersLinkBetweenLinkedNodesReplacesTheLinkAndOwnEchoesChangeNothing() throws Exception {
		WeMapActivity activity = newMap("Food web");
		MapViewController mvc = activity.mvc;
		addNode(mvc, 60, 80, 100, 120, "Grass");
		addNode(mvc, 200, 180, 240, 220, "Rabbit");
		gv.myCollabrifyClient().createSession("Team", Arrays.asList("Class 5"), null, 0);
		waitFor(activity::inSession);
		List<byte[]> peerEvents = Collections.synchronizedList(new ArrayList<byte[]>());
		CollabrifyClient peer = peer(peerEvents);
		peer.joinSession(gv.myCollabrifyClient().currentSessionId(), null);
		waitFor(peer::inSession);

		// both link the two nodes at once (the peer before the user's link reaches it); the user's comes first
		Node grass = stored("Grass"), rabbit = stored("Rabbit");
		stroke(mvc, 80, 100, 220, 200);
		Dialog create = ShadowDialog.getLatestDialog();
		type(create, R.id.wemap_dialog_link_title_edittext, "feeds");
		press(create, "Create");
		Edge eats = new Edge(UUID.randomUUID().toString(), WeMapColors.Red.getColor(gv), null, Direction_PB.FORWARD, null,
				"eats", "", "", "", rabbit.getId(), grass.getId());
		// Waits until the user's link has reached the peer, so the peer's link is sent after it.
		waitFor(() -> peerEvents.size() == 1);
		peer.broadcast(WeMapActivity.toProtoEventPacket(WeMapEventType_PB.ADD_EDGE, eats).toByteArray(), "");
		waitFor(() -> peerEvents.size() == 2);
		waitFor(() -> mvc.map.getEdges().size() == 1 && mvc.map.getEdges().get(0).getId().equals(eats.getId()));
		assertEquals("eats", storedEdge().getForwardTitle());
		// Two nodes and one edge: the peer's link took the place of the user's instead of adding a
		// second.
		assertEquals(3, mvc.map.getMapObjects().size());

		// the user's next edits come back to the user as events too, and leave the map as it is
		stroke(mvc, 220, 200, 80, 100);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("eats", text(edit, R.id.wemap_dialog_link_title_edittext));
		type(edit, R.id.wemap_dialog_link_title_edittext, "eats up");
		press(edit, "Save");
		stroke(mvc, 80, 100, 90, 230);
		// Waits until the user's client reports no pending events before the checks.
		waitFor(() -> !gv.myCollabrifyClient().hasPendingEvents());
		assertEquals("eats up", storedEdge().getForwardTitle());
		assertEquals(eats.getId(), storedEdge().getId());
		assertEquals(new Point(1930, 1995), mvc.map.getNode(grass.getId()).getLocation());
		assertEquals(new Point(1930, 1995), stored("Grass").getLocation());
		peer.leaveSession(false);
	}

	// --- the user's means ---

	private WeMapActivity newMap(String name) {
		// Adds a WeMap file with its base content under a random id, then opens it as a fresh map
		// outside any session.
		InternalFileMetaData meta = new InternalFileMetaData(UUID.randomUUID().toString(), name, MyDeskFileTypes.WeMap.name(), false);
		gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.WeMap, gv));
		return open(meta.getId());
	}

	/**
	 * Extras for a map opened locally: not joining a session, with firstTime set.
	 */
	private static WeMapActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeMapActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("joiningSession", false);
		intent.putExtra("firstTime", true);
		return open(intent);
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views and mvc exist on
	 * return.
	 */
	private static WeMapActivity open(Intent intent) {
		return Robolectric.buildActivity(WeMapActivity.class, intent).setup().get();
	}

	/** A one-finger stroke through the given points (a tap if only one). */
	private static void stroke(View view, float... xy) {
		// xy holds x, y pairs, at least one. The first pair is sent as ACTION_DOWN, each later
		// pair as a MOVE, and the last pair again as ACTION_UP. For example, stroke(v, 80, 100,
		// 90, 230) sends DOWN (80, 100), MOVE (90, 230) and UP (90, 230).
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** One event with a finger at each (x, y). */
	private static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		// Pointer ids 0, 1, ... follow the order of the pairs, so the pointer index in an
		// ACTION_POINTER_* action matches the pair's position.
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both 0, with precision 1 and no meta state, buttons, flags
		// or source.
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool after dispatch. Idling the main looper then runs any
		// dialog or save the touch posted.
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void addNode(View map, float x0, float y0, float x1, float y1, String title) {
		stroke(map, x0, y0, x1, y1);
		Dialog create = ShadowDialog.getLatestDialog();
		type(create, R.id.wemap_dialog_node_title_edittext, title);
		press(create, "Create");
	}

	private static void addLink(View map, float x0, float y0, float x1, float y1) {
		stroke(map, x0, y0, x1, y1);
		press(ShadowDialog.getLatestDialog(), "Create");
	}

	/** Opens the colour picker of a node or link dialog, taps the colour, presses OK or Cancel: the swatch's colour. */
	private static int pickColour(Dialog dialog, int button, int swatch, WeMapColors colour, String label) {
		// The picker is taken to be the newest dialog, and the clicked row's name must be drawn in
		// black. The result is read from the swatch's ColorDrawable after OK or Cancel, so after
		// Cancel it shows whether the old colour stayed.
		dialog.findViewById(button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals("Pick a Color", text(picker, R.id.wecollabrify_alert_dialog_header_title_tv));
		ListView list = (ListView) picker.findViewById(R.id.wemap_dialog_color_picker_listview);
		list.performItemClick(null, colour.getListPosition(), 0);
		View selected = list.getAdapter().getView(colour.getListPosition(), null, list); // its name stays readable
		assertEquals(Color.BLACK, ((TextView) selected.findViewById(R.id.wemap_color_picker_list_item_color_textview)).getCurrentTextColor());
		press(picker, label);
		return ((ColorDrawable) dialog.findViewById(swatch).getBackground()).getColor();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Presses the dialog's button that carries the label. */
	private static void press(Dialog dialog, String label) {
		// Checks the positive, negative and neutral buttons in that order and clicks the first
		// visible one whose text equals label. Hidden buttons with the same text are skipped, and
		// no match fails the test.
		for (int id : new int[] { R.id.wecollabrify_alert_dialog_positive_button, R.id.wecollabrify_alert_dialog_negative_button, R.id.wecollabrify_alert_dialog_neutral_button }) {
			Button button = (Button) dialog.findViewById(id);
			if (button.getVisibility() == View.VISIBLE && button.getText().toString().equals(label)) {
				button.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}

	/** Another participant: a plain Collabrify client that keeps the events it receives. */
	private CollabrifyClient peer(final List<byte[]> events) throws Exception {
		// A dynamic proxy stands in for the listener. onReceiveEvent adds its fourth argument, the
		// event bytes, to events. hashCode answers 0, equals compares identity, and every other
		// call returns null.
		CollabrifyListener listener = (CollabrifyListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CollabrifyListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onReceiveEvent")) {
						events.add((byte[]) args[3]);
					}
					return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
				});
		// The peer's client is handed to standIns.peer, and the test uses what that returns.
		return standIns.peer(new CollabrifyClient(gv, "bob@example.com", "Bob", "bob@example.com", "token", false, listener));
	}

	/** The map's objects as the user sees them (drawing order aside). */
	private static List<String> describe(Map map) {
		// Each object becomes one string of its visible fields joined together. Sorting makes two
		// maps compare equal whatever order their lists hold.
		List<String> shown = new ArrayList<String>();
		for (Node node : map.getNodes()) {
			shown.add(node.getId() + node.getTitle() + node.getNote() + node.getLocation() + node.getColor());
		}
		for (Edge edge : map.getEdges()) {
			shown.add(edge.getId() + edge.getForwardTitle() + edge.getForwardNote() + edge.getDirection() + edge.getColor()
					+ edge.getNodeAId() + edge.getNodeBId());
		}
		Collections.sort(shown);
		return shown;
	}

	// --- what the map's file holds on this device ---

	private Node stored(String title) {
		// Reads the stored map afresh on each call and returns the first node with the title, or
		// null if none has it.
		for (MapObject object : gv.myDB().getMap(WeMapActivity.mapID)) {
			if (object instanceof Node && ((Node) object).getTitle().equals(title)) {
				return (Node) object;
			}
		}
		return null;
	}

	/**
	 * Collects every Edge of the stored map, in stored order.
	 */
	private List<Edge> edges() {
		List<Edge> edges = new ArrayList<Edge>();
		for (MapObject object : gv.myDB().getMap(WeMapActivity.mapID)) {
			if (object instanceof Edge) {
				edges.add((Edge) object);
			}
		}
		return edges;
	}

	private Edge storedEdge() {
		List<Edge> edges = edges();
		// Callers rely on there being exactly one edge; any other count fails here.
		assertEquals(1, edges.size());
		return edges.get(0);
	}
}
