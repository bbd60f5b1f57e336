/*
 * Robolectric tests that drive the WeKWL chart screen the way a user does: a launcher creates or
 * reopens a chart, and helpers click toolbar and dialog buttons, swipe the ViewPager, rotate the
 * configuration and read list rows back as strings. Each test needs signIn to set gv, then open or
 * startChart to set chart and controller, before any view helper runs. The session tests build a
 * second CollabrifyClient whose proxy listener appends every callback to a synchronized log.
 * Helpers count, await and parse those logged calls, so the tests can check what the chart sends
 * and what a peer's broadcasts change.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.ActionType_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.ChartItem_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.EventType_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.WeKWLEvent_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.WeKWLFile_PB;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.JoinSessionActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;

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
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** WeKWL driven as a user drives it: the launcher, the chart's pages, lists, dialogs and title bar. */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {
	/**
	 * A JUnit rule, so it is applied around every test; it provides signIn and the wrapping of
	 * peer clients.
	 */
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Set by signIn; its shadow reports the activity the launcher started, and it gives access to
	 * the device database and the app's Collabrify client.
	 */
	private Globals gv;
	/**
	 * Kept so rotate can call configurationChange on the chart; replaced each time startChart
	 * runs.
	 */
	private ActivityController<ChartActivity> controller;
	/**
	 * The chart activity that every view helper searches, so it must be set before any of them is
	 * called.
	 */
	private ChartActivity chart;

	@Before
	public void signIn() throws Exception {
		// Runs before each test, because open, back and stored all go through gv.
		gv = standIns.signIn("ada@example.com", "Ada");
	}

	@Test
	public void createOpensEachKindWithAPagePerColumnAndTheLAndEColumnsOnOnePage() {
		// Each open call builds a new launcher and a new chart, so the three charts in this test
		// do not share state.
		open(R.id.kwl_radio, "Plants");
		assertEquals("Plants", text(chart.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)));
		// assertPages swipes to each page in turn, because page() only finds pages the pager
		// currently holds as children.
		assertPages("K", "W", "L");
		assertEquals("What do we WANT to know?", text(page("W").findViewById(R.id.cp_descript)));
		open(R.id.kwle_radio, "Soil");
		assertPages("K", "W", "L");
		// A KWLE chart still has three pages; its L page carries an extra E title.
		assertEquals("E", text(page("L").findViewById(R.id.cpel_title_e)));
		open(R.id.project_board_radio, "Rain");
		// A project board has four pages: K, I, L and C.
		assertPages("K", "I", "L", "C");
		assertEquals("What does it mean for the CHALLENGE or QUESTION?", text(page("C").findViewById(R.id.cp_descript)));
	}

	@Test
	public void addPutsTheItemInThePagesColumnOrInThePickedColumnInLandscape() {
		open(R.id.project_board_radio, "Rain");
		// Items are added to the column of the page on screen, so swiping to page 1 targets I.
		swipe(1);
		add("Where does rain come from?");
		assertEquals(Arrays.asList("Where does rain come from?"), rows(list("I")));
		assertEquals(View.INVISIBLE, page("I").findViewById(R.id.cp_descript).getVisibility());
		swipe(2);
		// Passing two texts makes enter fill the L and E boxes of the pair dialog.
		add("Clouds", "Photo");
		assertEquals(Arrays.asList("Clouds | Photo"), rows(list("L")));
		swipe(3);
		add("Water cycles");
		assertEquals(Arrays.asList("Water cycles"), rows(list("C")));

		// In landscape every column is in one layout, so the create button opens a column picker
		// instead of using the current page.
		rotate("land");
		chart.findViewById(R.id.wekwl_toolbar_create_item_button).performClick();
		// The third choice merges L and E into one label, and the fourth is C.
		assertEquals(Arrays.asList("K", "I", "L&E", "C"), Arrays.asList(text(dialog().findViewById(R.id.cl_pick_k)),
				text(dialog().findViewById(R.id.cl_pick_w)), text(dialog().findViewById(R.id.cl_pick_l)),
				text(dialog().findViewById(R.id.cl_pick_4))));
		dialog().findViewById(R.id.cl_pick_4).performClick();
		enter("It rains less");
		// The item added in portrait is still there after rotation, and the new one is appended
		// after it.
		assertEquals(Arrays.asList("Water cycles", "It rains less"), rows(chart.findViewById(R.id.lce_lv_c)));
		chart.findViewById(R.id.wekwl_toolbar_create_item_button).performClick();
		// Picking L&E opens the two-box dialog that enter fills.
		dialog().findViewById(R.id.cl_pick_l).performClick();
		enter("Fog", "Wet grass");
		assertEquals(Arrays.asList("Clouds | Photo", "Fog | Wet grass"), rows(chart.findViewById(R.id.lce_lv_el)));
		// In landscape the L description is GONE once the column has items, unlike INVISIBLE on a
		// portrait page.
		assertEquals(View.GONE, chart.findViewById(R.id.lce_descript_l).getVisibility());
	}

	@Test
	public void tapEditsOrDeletesAnItemAndLongPressDeletesItInBothOrientations() {
		open(R.id.kwle_radio, "Soil");
		add("Sand");
		add("Clay");
		// Opening the second item and pressing Cancel changes nothing.
		tap(list("K"), 1);
		click("Cancel");
		// W has no items, so its description stays visible.
		assertEquals(View.VISIBLE, page("W").findViewById(R.id.cp_descript).getVisibility());
		tap(list("K"), 0);
		assertEquals("Sand", ((EditText) dialog().findViewById(R.id.vs_box)).getText().toString());
		((EditText) dialog().findViewById(R.id.vs_box)).setText("Sand is dry");
		click("Save");
		// Deletes Clay, so only the edited Sand row remains.
		tap(list("K"), 1);
		click("Delete");
		assertEquals(Arrays.asList("Sand is dry"), rows(list("K")));
		swipe(2);
		add("Worms", "Holes");
		add("Roots", "Photo");
		// The long-press listener is called directly with a null view, position 0 and id 0, which
		// removes the first pair, Worms and Holes, once Yes is clicked.
		list("L").getOnItemLongClickListener().onItemLongClick(list("L"), null, 0, 0);
		click("Yes");
		assertEquals(Arrays.asList("Roots | Photo"), rows(list("L")));

		rotate("land");
		// In landscape the L&E list takes the same tap-to-edit path, here editing the E box of the
		// pair.
		tap(chart.findViewById(R.id.lce_lv_el), 0);
		((EditText) dialog().findViewById(R.id.vsel_box_e)).setText("Two photos");
		click("Save");
		assertEquals(Arrays.asList("Roots | Two photos"), rows(chart.findViewById(R.id.lce_lv_el)));
		tap(chart.findViewById(R.id.lce_lv_k), 0);
		((EditText) dialog().findViewById(R.id.vs_box)).setText("Sand");
		click("Save");
		assertEquals(Arrays.asList("Sand"), rows(chart.findViewById(R.id.lce_lv_k)));
		tap(chart.findViewById(R.id.lce_lv_el), 0);
		click("Delete");
		assertEquals(0, ((ListView) chart.findViewById(R.id.lce_lv_el)).getCount());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.lce_descript_l).getVisibility());
		// Index 3 is the column after L; finding it empty shows that deleting the pair also
		// removes its E item, not just the row.
		assertEquals(0, chart.operator.getColumns().get(3).getItems().size());
	}

	@Test
	public void starsMarkHighlightedTextThatTheListShowsOnYellowAndEditingKeeps() {
		open(R.id.kwle_radio, "Soil");
		// Stars mark a highlight: the row shows "Sand is dry" (11 characters) and the span starts
		// at index 8, where "dry" begins.
		add("Sand is *dry*");
		TextView row = (TextView) row(list("K"), 0).findViewById(R.id.pli_text);
		assertEquals("Sand is dry", text(row));
		BackgroundColorSpan[] spans = ((Spanned) row.getText()).getSpans(0, 11, BackgroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(8, ((Spanned) row.getText()).getSpanStart(spans[0]));
		assertEquals(chart.getResources().getColor(R.color.kwl_yellow), spans[0].getBackgroundColor());
		swipe(2);
		add("*Roots* grow", "Photo");
		tap(list("L"), 0);
		// The edit dialog shows the raw text with its stars, and saving keeps them in column 2's
		// stored item.
		assertEquals("*Roots* grow", ((EditText) dialog().findViewById(R.id.vsel_box_l)).getText().toString());
		click("Save");
		assertEquals("*Roots* grow", chart.operator.getColumns().get(2).getArrayListItems().get(0).getText());
	}

	@Test
	public void undoAndRedoActOnThePagesColumnInPortraitAndOnTheNewestChangeInLandscape() {
		open(R.id.kwl_radio, "Plants");
		add("Sun");
		swipe(1);
		add("Why green?");
		swipe(0);
		// Portrait undo acts on the page's column: on the K page it removes Sun, even though "Why
		// green?" was added later.
		undo();
		assertEquals(Collections.emptyList(), rows(list("K")));
		assertEquals(Arrays.asList("Why green?"), rows(list("W")));
		undo();
		// With nothing left to undo in K, a limit dialog appears and is closed with Ok.
		assertEquals("Limit reached! You can't undo!", text(dialog().findViewById(R.id.messageTV)));
		click("Ok");
		redo();
		assertEquals(Arrays.asList("Sun"), rows(list("K")));
		tap(list("K"), 0);
		((EditText) dialog().findViewById(R.id.vs_box)).setText("Light");
		click("Save");

		rotate("land");
		// Landscape undo follows the newest change overall: the first undo reverts the edit Light
		// back to Sun, and the second removes Sun (the redone add) while W keeps its item.
		undo();
		assertEquals(Arrays.asList("Sun"), rows(chart.findViewById(R.id.cl_lv_k)));
		undo();
		assertEquals(Collections.emptyList(), rows(chart.findViewById(R.id.cl_lv_k)));
		assertEquals(Arrays.asList("Why green?"), rows(chart.findViewById(R.id.cl_lv_w)));
		redo();
		// Two redos re-add Sun and re-apply the edit to Light, and a third redo finds nothing left
		// to redo.
		redo();
		assertEquals(Arrays.asList("Light"), rows(chart.findViewById(R.id.cl_lv_k)));
		redo();
		assertEquals("Limit reached! You can't redo!", text(dialog().findViewById(R.id.messageTV)));
	}

	@Test
	public void turningTheDeviceSwapsPagesAndColumnsAndKeepsItemsAndPage() {
		open(R.id.project_board_radio, "Rain");
		swipe(3);
		add("Water cycles");
		rotate("land");
		// Landscape shows all five board columns, including E, which portrait folds into the L
		// page.
		assertEquals(Arrays.asList("K", "I", "L", "E", "C"), Arrays.asList(text(chart.findViewById(R.id.cle_title_k)),
				text(chart.findViewById(R.id.cle_title_w)), text(chart.findViewById(R.id.cle_title_l)),
				text(chart.findViewById(R.id.cle_title_e)), text(chart.findViewById(R.id.cle_title_c))));
		assertEquals(Arrays.asList("Water cycles"), rows(chart.findViewById(R.id.lce_lv_c)));
		// K is empty so its description shows, while C has an item so its description is
		// INVISIBLE.
		assertEquals(View.VISIBLE, chart.findViewById(R.id.lce_descript_k).getVisibility());
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.lce_descript_c).getVisibility());
		rotate("port");
		// Back in portrait the pager is still on page 3, so the new item goes to C.
		add("Less rain");
		assertEquals(Arrays.asList("Water cycles", "Less rain"), rows(list("C")));
	}

	@Test
	public void backSavesTheChartToMyDeskAndItsFileRowReopensItWithTheSameItems() throws Exception {
		open(R.id.project_board_radio, "Rain");
		add("Clouds");
		swipe(3);
		add("Why *less* rain?");
		back();
		// A fresh launcher should list exactly the one file that back saved, and clicking its row
		// finishes the launcher and starts the chart.
		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
		ListView files = (ListView) launcher.findViewById(R.id.home_list);
		waitFor(() -> files.getAdapter().getCount() == 1);
		files.performItemClick(null, 0, files.getAdapter().getItemId(0));
		waitFor(launcher::isFinishing);
		startChart(shadowOf(gv).getNextStartedActivity());
		assertPages("K", "I", "L", "C");
		// The stars are removed for display, but the highlighted word is still part of the row's
		// text.
		assertEquals(Arrays.asList("Why less rain?"), rows(list("C")));
		swipe(0);
		assertEquals(Arrays.asList("Clouds"), rows(list("K")));

		// An item read from the file is edited in landscape, and saved again.
		rotate("land");
		tap(chart.findViewById(R.id.lce_lv_c), 0);
		((EditText) dialog().findViewById(R.id.vs_box)).setText("Why *no* rain?");
		click("Save");
		assertEquals(Arrays.asList("Why no rain?"), rows(chart.findViewById(R.id.lce_lv_c)));
		// The id is read before back, because back finishes the activity.
		String id = chart.fileMeta.getId();
		back();
		// The copy returned by NetworkOps is read with parseDelimitedFrom, whereas stored() reads
		// the local database copy with parseFrom. Column 4 is C, and its saved text keeps the
		// stars.
		WeKWLFile_PB saved = WeKWLFile_PB.parseDelimitedFrom(new ByteArrayInputStream(NetworkOps.getFile(id)));
		assertEquals("Why *no* rain?", saved.getColumn(4).getItem(0).getText());
	}

	@Test
	public void backReportsTheSaveAsFailedAndKeepsTheLocalChartWhenItsStoredDataCannotBeRead() throws Exception {
		open(R.id.kwl_radio, "Plants");
		String id = chart.fileMeta.getId();
		byte[] unreadable = { 1, 2, 3 };
		// Replaces the stored bytes with three bytes that should not parse as a chart.
		gv.myDB().updateFile(id, "Plants", "WeKWL", unreadable, null, false);
		back();
		assertEquals("Failed saving file Plants", text(ShadowToast.getLatestToast().getView().findViewById(R.id.customToastTV)));
		// After the failure toast, the local data is still exactly those three bytes.
		assertArrayEquals(unreadable, gv.myDB().getFileData(id));
	}

	@Test
	public void inASessionTheAppsEditsReachAPeerAsWeKWLEventsAndAPeersEventsReachTheChart() throws Exception {
		open(R.id.kwl_radio, "Plants");
		add("Sun");
		// The peer's callbacks are appended while the test reads the list, so the list is
		// synchronized and readers take a toArray snapshot.
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = shareWithPeer(peerLog);
		// The first argument of onBaseFileReceived is a File holding the chart as a delimited
		// protobuf, and it includes Sun, which was added before sharing.
		File base = (File) waitForCall(peerLog, "onBaseFileReceived")[0];
		WeKWLFile_PB file = WeKWLFile_PB.parseDelimitedFrom(new ByteArrayInputStream(Files.readAllBytes(base.toPath())));
		assertEquals("Sun", file.getColumn(0).getItem(0).getText());

		swipe(1);
		add("Why green?");
		WeKWLEvent_PB sent = received(peerLog, 1);
		assertEquals(ActionType_PB.NEW_ACTION, sent.getActionType());
		assertEquals(EventType_PB.ADD_ITEM, sent.getEventType());
		assertEquals("ada@example.com", sent.getUserId());
		// New column index 1 is W, the page on screen.
		assertEquals(1, sent.getChartItem(0).getNewColumnIndex());
		assertEquals("Why green?", sent.getChartItem(0).getText());
		// The row is awaited rather than asserted straight away.
		waitFor(() -> rows(list("W")).size() == 1);

		// The peer edits the item using the id the app assigned to it, taken from the event it
		// received.
		peer.broadcast(event(EventType_PB.EDIT_ITEM, sent.getChartItem(0).getItemId(), 1, "Why are leaves green?"), "");
		waitFor(() -> rows(list("W")).equals(Arrays.asList("Why are leaves green?")));
		// The peer's add uses an id of its own choosing and column 2, which is L.
		peer.broadcast(event(EventType_PB.ADD_ITEM, "x", 2, "Chlorophyll"), "");
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Chlorophyll")));

		undo();
		// The peer also logs its own broadcasts, so this is event 4: the app's add, the peer's
		// edit, the peer's add, then the app's undo. The undo is sent as UNDO_ACTION with
		// DELETE_ITEM.
		WeKWLEvent_PB undone = received(peerLog, 4);
		assertEquals(ActionType_PB.UNDO_ACTION, undone.getActionType());
		assertEquals(EventType_PB.DELETE_ITEM, undone.getEventType());
		waitFor(() -> rows(list("W")).isEmpty());
		peer.leaveSession(false);
	}

	@Test
	public void inASessionUndoWaitsForTheAppsOwnEchoAndLeavesAPeersChangesAlone() throws Exception {
		open(R.id.kwl_radio, "Plants");
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = shareWithPeer(peerLog);
		waitForCall(peerLog, "onBaseFileReceived");
		peer.broadcast(event(EventType_PB.ADD_ITEM, "s", 0, "Sun"), "");
		// A KWL chart has three columns, so column index 4 does not exist in it.
		peer.broadcast(event(EventType_PB.ADD_ITEM, "c", 4, "No such column"), "");
		// Both broadcasts are awaited, and K must show exactly one row, Sun.
		waitFor(() -> calls(peerLog, "onReceiveEvent") == 2 && rows(list("K")).size() == 1);
		undo();
		// Only the peer has made changes, so the app has nothing of its own to undo.
		assertEquals("Limit reached! You can't undo!", text(dialog().findViewById(R.id.messageTV)));
		click("Ok");

		chart.findViewById(R.id.wekwl_toolbar_create_item_button).performClick();
		((EditText) dialog().findViewById(R.id.vs_box)).setText("Moon");
		// Save is clicked without idling the looper, so the add has not yet come back from the
		// session when undo is pressed.
		button("Save").performClick();
		Dialog saveDialog = dialog();
		chart.findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton).performClick();
		// The latest dialog is still the Save dialog: the undo opened no limit dialog while the
		// app's own add was pending.
		assertEquals(saveDialog, dialog());
		waitFor(() -> rows(list("K")).equals(Arrays.asList("Sun", "Moon")));
		undo();
		// Undo removes Moon, the app's own add, and leaves the peer's Sun.
		waitFor(() -> rows(list("K")).equals(Arrays.asList("Sun")));
		// Event 4 follows the peer's two adds and the app's Moon.
		assertEquals(ActionType_PB.UNDO_ACTION, received(peerLog, 4).getActionType());
		peer.leaveSession(false);
	}

	@Test
	public void aPeersLearnedItemWithoutEvidenceIsDeletedByALongPressOnTheLAndEPage() throws Exception {
		open(R.id.kwle_radio, "Soil");
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = shareWithPeer(peerLog);
		waitForCall(peerLog, "onBaseFileReceived");
		peer.broadcast(event(EventType_PB.ADD_ITEM, "r", 2, "Roots"), "");
		swipe(2);
		// The peer's item has no evidence, so the row's E half is empty.
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | ")));
		list("L").getOnItemLongClickListener().onItemLongClick(list("L"), null, 0, 0);
		click("Yes");
		// Event 2, after the peer's add; the delete carries a single chart item because there is
		// no E item to remove.
		WeKWLEvent_PB deleted = received(peerLog, 2);
		assertEquals(EventType_PB.DELETE_ITEM, deleted.getEventType());
		assertEquals(1, deleted.getChartItemCount());
		waitFor(() -> rows(list("L")).isEmpty());
		peer.leaveSession(false);
	}

	@Test
	public void aPairDeletedWhileAPeerDeletesItsEvidenceIsGoneFromTheStoredChartAndUndoBringsTheLearnedItemBack() throws Exception {
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = shareAPairWithPeer(peerLog);
		list("L").getOnItemLongClickListener().onItemLongClick(list("L"), null, 0, 0);
		// Event 1 is the app's pair add, and chart item 1 is its E half. The peer deletes it from
		// column 3 while the app's confirm dialog is still open.
		peer.broadcast(event(EventType_PB.DELETE_ITEM, received(peerLog, 1).getChartItem(1).getItemId(), 3, ""), "");
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | ")));
		click("Yes");
		waitFor(() -> rows(list("L")).isEmpty());
		// Column 2 of the stored chart holds no L item after the pair is deleted.
		assertEquals(0, stored().getColumn(2).getItemCount());
		undo();
		// Undo brings back only the learned item, with an empty E half.
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | ")));
		peer.leaveSession(false);
	}

	@Test
	public void aPairEditedWhileAPeerDeletesItsEvidenceStoresTheLearnedItemsNewTextAndUndoRestoresIt() throws Exception {
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = shareAPairWithPeer(peerLog);
		tap(list("L"), 0);
		// The peer deletes the E half while the edit dialog is open.
		peer.broadcast(event(EventType_PB.DELETE_ITEM, received(peerLog, 1).getChartItem(1).getItemId(), 3, ""), "");
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | ")));
		((EditText) dialog().findViewById(R.id.vsel_box_l)).setText("Roots grow");
		click("Save");
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots grow | ")));
		// The stored L item has the new text even though its evidence is gone.
		assertEquals("Roots grow", stored().getColumn(2).getItem(0).getText());
		undo();
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | ")));
		peer.leaveSession(false);
	}

	@Test
	public void aJoinerShowsTheBaseFileWithTheEventsMadeBeforeItJoined() throws Exception {
		List<Object[]> peerLog = Collections.synchronizedList(new ArrayList<Object[]>());
		CollabrifyClient peer = peer(peerLog);
		// A three-column base with one K item, Sun, at order 1, whose lastOrder is set to match.
		WeKWLFile_PB.Builder base = WeKWLFile_PB.newBuilder().setFileName("Plants").setChartType("WeKWL");
		for (String name : new String[] { "K", "W", "L" }) {
			base.addColumnBuilder().setName(name).setTitle(name + "?");
		}
		base.getColumnBuilder(0).setLastOrder(1).addItemBuilder().setItemID("s").setText("Sun").setItemOrder(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		base.build().writeDelimitedTo(bytes);
		// The tags include the hidden-prefixed chart kind and the group name that the join screen
		// searches for.
		peer.createSessionWithBase("Team A", Arrays.asList(Globals.HIDDEN_TAG_PREFIX + "WeKWL", "Class 5"), null, 0,
				new ByteArrayInputStream(bytes.toByteArray()), false);
		waitForCall(peerLog, "onBaseFileUploadComplete");
		peer.broadcast(event(EventType_PB.ADD_ITEM, "r", 1, "Why green?"), "");
		peer.broadcast(event(EventType_PB.EDIT_ITEM, "s", 0, "Sunlight"), "");
		// Both events are logged by the peer before the joiner starts.
		waitFor(() -> calls(peerLog, "onReceiveEvent") == 2);

		JoinSessionActivity join = Robolectric.buildActivity(JoinSessionActivity.class).setup().get();
		((EditText) join.findViewById(R.id.groupACTV)).setText("Class 5");
		join.findViewById(R.id.searchButton).performClick();
		ListView sessions = (ListView) join.findViewById(R.id.sessionList);
		// The session list may still have no adapter right after the search click, so both
		// conditions are polled.
		waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
		sessions.performItemClick(null, 0, 0);
		startChart(shadowOf(gv).getNextStartedActivity());
		// The joiner's pager is filled asynchronously, so the test waits until it has an adapter
		// before reading rows.
		waitFor(() -> chart.findViewById(R.id.chart_viewPager) != null && ((ViewPager) chart.findViewById(R.id.chart_viewPager)).getAdapter() != null);
		// The joiner shows the base with both events applied: Sun edited to Sunlight, and the W
		// item added.
		assertEquals(Arrays.asList("Sunlight"), rows(list("K")));
		assertEquals(Arrays.asList("Why green?"), rows(list("W")));
		peer.leaveSession(true);
	}


	// ---- the app, as a user sees it ----

	/** Creates a chart of the kind the radio button names through the launcher's Create dialog. */
	private void open(int kindRadio, String name) {
		// A new launcher is set up for every call.
		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
		launcher.findViewById(R.id.createButton).performClick();
		// Clicks position 0 of the first Gallery in the Create dialog before choosing a kind.
		find(dialog().getWindow().getDecorView(), Gallery.class).get(0).performItemClick(null, 0, 0);
		dialog().findViewById(kindRadio).performClick();
		((EditText) dialog().findViewById(R.id.fileNameET)).setText(name);
		click("Create");
		// The intent the launcher started is read from gv's shadow and used to build the chart.
		startChart(shadowOf(gv).getNextStartedActivity());
	}

	/** Creates a session for the chart from the title bar, and a peer joins it. */
	private CollabrifyClient shareWithPeer(List<Object[]> peerLog) throws Exception {
		// Tapping the connection status button opens the session dialog, which takes a class and a
		// team.
		chart.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button).performClick();
		((EditText) dialog().findViewById(R.id.classACTV)).setText("Class 5");
		((EditText) dialog().findViewById(R.id.teamACTV)).setText("Team A");
		click("Create");
		// The chart counts as shared only once the button text reads "In Session".
		waitFor(() -> "In Session".equals(text(chart.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button))));
		CollabrifyClient peer = peer(peerLog);
		// The peer joins using the id of the session the app's own client is in.
		peer.joinSession(gv.myCollabrifyClient().currentSessionId(), null);
		return peer;
	}

	/** A KWLE chart shared with a peer, on its L&E page with the pair Roots and Photo that the app added. */
	private CollabrifyClient shareAPairWithPeer(List<Object[]> peerLog) throws Exception {
		open(R.id.kwle_radio, "Soil");
		CollabrifyClient peer = shareWithPeer(peerLog);
		waitForCall(peerLog, "onBaseFileReceived");
		swipe(2);
		add("Roots", "Photo");
		// The pair is awaited so that the callers' event 1 is the app's pair add.
		waitFor(() -> rows(list("L")).equals(Arrays.asList("Roots | Photo")));
		return peer;
	}

	/** The chart as stored on the device. */
	private WeKWLFile_PB stored() throws Exception {
		// Reads the database copy with parseFrom (not delimited), and must run while chart is set.
		return WeKWLFile_PB.parseFrom(gv.myDB().getFileData(chart.fileMeta.getId()));
	}

	private void back() throws InterruptedException {
		// Each back waits for the chart to finish and asserts that the next started activity is
		// the launcher, which also consumes that intent.
		chart.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		waitFor(chart::isFinishing);
		assertEquals(MiniFileLauncherActivity.class.getName(), shadowOf(gv).getNextStartedActivity().getComponent().getClassName());
	}

	private void startChart(Intent intent) {
		// setup creates, starts and resumes the activity, and idle then runs any work posted to
		// the main looper.
		controller = Robolectric.buildActivity(ChartActivity.class, intent).setup();
		chart = controller.get();
		idle();
	}

	private void rotate(String orientation) {
		// The "+" keeps the other qualifiers and adds land or port before the configuration
		// change.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controller.configurationChange();
		idle();
	}

	private void swipe(int page) {
		((ViewPager) chart.findViewById(R.id.chart_viewPager)).setCurrentItem(page);
		idle();
	}

	private void assertPages(String... titles) {
		// The number of pages must match first; then every title must be found in turn.
		assertEquals(titles.length, ((ViewPager) chart.findViewById(R.id.chart_viewPager)).getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			swipe(i);
			page(titles[i]);
		}
	}

	/** The page on screen (or beside it) whose title is the column's name. */
	private View page(String title) {
		// ViewPager keeps only the current page and its neighbours as children, so a title further
		// away raises the AssertionError.
		ViewPager pager = (ViewPager) chart.findViewById(R.id.chart_viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			for (TextView t : texts(pager.getChildAt(i))) {
				// A plain page is matched by cp_title, and the L&E page by its L title.
				if ((t.getId() == R.id.cp_title || t.getId() == R.id.cpel_title_l) && text(t).equals(title)) {
					return pager.getChildAt(i);
				}
			}
		}
		throw new AssertionError("No page " + title);
	}

	private ListView list(String title) {
		View page = page(title);
		// Plain pages use cp_lv, and the L&E page uses cpel_lv.
		return (ListView) (page.findViewById(R.id.cp_lv) != null ? page.findViewById(R.id.cp_lv) : page.findViewById(R.id.cpel_lv));
	}

	private void add(String... texts) {
		chart.findViewById(R.id.wekwl_toolbar_create_item_button).performClick();
		enter(texts);
	}

	/** Fills the Create Item dialog and saves. */
	private static void enter(String... texts) {
		// One text means the single-box dialog; two mean the L and E boxes.
		if (texts.length == 1) {
			((EditText) dialog().findViewById(R.id.vs_box)).setText(texts[0]);
		} else {
			((EditText) dialog().findViewById(R.id.vsel_box_l)).setText(texts[0]);
			((EditText) dialog().findViewById(R.id.vsel_box_e)).setText(texts[1]);
		}
		click("Save");
	}

	private void undo() {
		chart.findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton).performClick();
		idle();
	}

	private void redo() {
		chart.findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton).performClick();
		idle();
	}

	private static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter build a new row for every call.
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows as shown: the text, or the L and E texts side by side. */
	private static List<String> rows(View list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++) {
			View row = row((ListView) list, i);
			// Rows without pli_text are pairs, shown as "L | E", for example "Roots | " when E is
			// empty.
			rows.add(row.findViewById(R.id.pli_text) != null ? text(row.findViewById(R.id.pli_text))
					: text(row.findViewById(R.id.adapter_list_l_textview)) + " | " + text(row.findViewById(R.id.adapter_list_e_textview)));
		}
		return rows;
	}

	private static void tap(View list, int position) {
		((ListView) list).performItemClick(row((ListView) list, position), position, position);
		idle();
	}

	private static Dialog dialog() {
		// Returns the most recently shown dialog, which may already be dismissed.
		return ShadowDialog.getLatestDialog();
	}

	private static void click(String label) {
		button(label).performClick();
		idle();
	}

	private static View button(String label) {
		// Buttons are found by visible text; a hidden view with the same label is skipped.
		for (TextView t : texts(dialog().getWindow().getDecorView())) {
			if (text(t).equals(label) && t.getVisibility() == View.VISIBLE) {
				return t;
			}
		}
		throw new AssertionError("No button " + label);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static void idle() {
		// Runs all queued main-looper tasks so that clicks and posted updates take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<TextView> texts(View root) {
		return find(root, TextView.class);
	}

	/**
	 * A depth-first search that includes the root itself, with matches returned in tree order.
	 */
	private static <T> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	// ---- the peer: a plain Collabrify client ----

	private CollabrifyClient peer(final List<Object[]> log) throws Exception {
		// A dynamic proxy implements every listener method the same way, logging each call as an
		// array that starts with the method name followed by its arguments.
		CollabrifyListener listener = (CollabrifyListener) Proxy.newProxyInstance(CollabrifyListener.class.getClassLoader(),
				new Class<?>[] { CollabrifyListener.class }, (proxy, method, args) -> {
					// args is null for methods without parameters, so an empty array is used
					// instead.
					List<Object> call = new ArrayList<Object>(Arrays.asList(args == null ? new Object[0] : args));
					call.add(0, method.getName());
					log.add(call.toArray());
					return null;
				});
		return standIns.peer(new CollabrifyClient(RuntimeEnvironment.getApplication(), "bob@x", "bob", "bob@x", "token", false,
				listener));
	}

	private static byte[] event(EventType_PB type, String itemId, int column, String text) {
		// Builds a NEW_ACTION event from the peer with a single chart item, whose old column index
		// and order are both -1.
		return WeKWLEvent_PB.newBuilder().setActionType(ActionType_PB.NEW_ACTION).setEventType(type).setUserId("bob@x")
				.addChartItem(ChartItem_PB.newBuilder().setItemId(itemId).setOldColumnIndex(-1).setNewColumnIndex(column)
						.setOrder(-1).setText(text)).build().toByteArray();
	}

	private static int calls(List<Object[]> log, String method) {
		int n = 0;
		// Counts over a snapshot, so calls logged during the loop are not seen until the next
		// check.
		for (Object[] call : log.toArray(new Object[0][])) {
			n += call[0].equals(method) ? 1 : 0;
		}
		return n;
	}

	/** Waits for the peer's n-th event and returns it. */
	private static WeKWLEvent_PB received(List<Object[]> log, int n) throws Exception {
		// Waits for at least n received events, then picks the n-th in log order.
		waitFor(() -> calls(log, "onReceiveEvent") >= n);
		List<Object[]> events = new ArrayList<Object[]>();
		for (Object[] call : log.toArray(new Object[0][])) {
			if (call[0].equals("onReceiveEvent")) {
				events.add(call);
			}
		}
		// Index 4 of a logged call is its fourth argument, which holds the event bytes.
		return WeKWLEvent_PB.parseFrom((byte[]) events.get(n - 1)[4]);
	}

	/** Waits for the peer's first callback of the method and returns its arguments. */
	private static Object[] waitForCall(List<Object[]> log, String method) throws InterruptedException {
		// Returns the arguments of the first matching call, with the method name dropped.
		waitFor(() -> calls(log, method) > 0);
		for (Object[] call : log.toArray(new Object[0][])) {
			if (call[0].equals(method)) {
				return Arrays.copyOfRange(call, 1, call.length);
			}
		}
		throw new AssertionError(method);
	}
}
