/*
 * Robolectric tests of the WeChart SpreadsheetActivity on a fixed 480x640 dp screen. createChart
 * makes a chart through the launcher's create dialog and keeps the opened activity in the chart
 * field. tap and drag send MotionEvents to the sheet view, and type fills the shared text box and
 * presses Done. Assertions read the text box, the sheet's sizes and selection, and the cells in
 * the local database through stored. The session tests add a peer CollabrifyClient through the
 * rule and exchange WeChartEventTransport_PB bytes, and the last test drives a Spreadsheet
 * directly.
 */
package edu.umich.imlc.wecollabrify.wechart;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.CellType_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.Cell_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ColumnMetaData_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.EditCellEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ResizeColumnEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ResizeRowEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.RowMetaData_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.TextCell_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartEventTransport_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartEventType_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartFileMetaData_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartFile_PB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * WeChart driven as a user drives it: the launcher's create dialog, touches on the sheet, the text
 * box with Done. At zoom 2 the row headers are 80 px wide, the column headers 60 px tall, a column
 * 150 px wide and a row 50 px tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp")
public class SpreadsheetActivityTest {
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Set in signIn before each test.
	 */
	private Globals gv;
	/**
	 * Set by open. The helpers stored, box and sheet read it, so a chart has to be opened first.
	 */
	private SpreadsheetActivity chart;

	@Before
	public void signIn() throws Exception {
		gv = standIns.signIn("ada@example.com", "Ada Lovelace");
	}

	@Test
	public void createsAChartThenTypesInACellRenamesHeadersResizesAndPans() throws Exception {
		createChart("Budget", "5", "30");
		WeChartFile_PB stored = gv.myDB().getSpreadsheet(chart, chart.fileMeta.getId());
		assertEquals(5, stored.getFileMeta().getNumRows());
		assertEquals(30, stored.getFileMeta().getNumColumns());
		assertEquals("Budget", ((TextView) chart.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)).getText().toString());

		// Coordinates follow the class comment. x 155 is 80 + 75, the middle of column A at
		// 80..230, and y 135 is 60 + 50 + 25, the middle of row 1 at 110..160.
		tap(155, 135); // row 1, column A
		assertEquals("", text());
		// Tapping a cell brings up the soft keyboard with the cell's text in the box.
		assertEquals(true, shadowOf((InputMethodManager) chart.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		EditorInfo keyboard = new EditorInfo();
		box().onCreateInputConnection(keyboard);
		// After masking with the action mask and the no-enter flag, only IME_ACTION_DONE may
		// remain. That means the box asks for Done and does not suppress the enter action.
		assertEquals(EditorInfo.IME_ACTION_DONE, keyboard.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
		type("42");
		// Done writes the cell to the local database straight away.
		assertEquals("42", stored(1, 0));
		// Tapping row 0, column B and then coming back shows the cell kept its text.
		tap(305, 85);
		tap(155, 135);
		assertEquals("42", text());

		// y 30 lies in the 60 px column header band and x 305 in column B at 230..380. The header
		// starts out with its letter.
		tap(305, 30); // header of column B
		assertEquals("B", text());
		type("Cost");
		// x 40 lies in the 80 px row-header column and y 85 in row 0. A row header starts as the
		// one-based number, and headers are stored with -1 as the other index.
		tap(40, 85); // header of row 0
		assertEquals("1", text());
		type("Jan");
		assertEquals("Cost", stored(-1, 1));
		assertEquals("Jan", stored(0, -1));
		tap(305, 30);
		assertEquals("Cost", text());

		// Column A's right edge is at x 230. The drag goes from 228 to 288 in moves of 20 px.
		// Widths come back halved, so (150 + 60) / 2 gives 105.
		tap(155, 30); // column A, then its right edge dragged 60 px right
		drag(228, 30, 288, 30, 3);
		assertEquals(105f, chart.ssheet.getColumnWidth(0), 0f);
		tap(40, 85); // row 0, then its bottom edge dragged 40 px down
		// Row 0's bottom edge is at y 110. Growing it 40 px gives (50 + 40) / 2 = 45.
		drag(40, 108, 40, 148, 2);
		assertEquals(45f, chart.ssheet.getRowHeight(0), 0f);

		drag(300, 300, 200, 300, 25); // a slow drag, 4 px a step: the sheet moves 100 px left
		// After the resizes, column A spans 80..290 and row 0 spans 60..150. The 100 px pan puts
		// column B at 190..340 and row 1 still at 150..200, so (200, 175) hits row 1, column B.
		tap(200, 175);
		assertEquals(1, chart.ssheet.getRowIndexOfSelectedCell());
		assertEquals(1, chart.ssheet.getColumnIndexOfSelectedCell());
	}

	@Test
	public void backSavesTheChartToMyDeskAndItsFileRowReopensItWithTheSameCellsAndSizes() throws Exception {
		createChart("Budget", "5", "30");
		tap(155, 135);
		type("42");
		tap(305, 30);
		type("Cost");
		// Column B's right edge is at 380, since column A was not resized in this test. The 40 px
		// drag gives (150 + 40) / 2 = 95.
		drag(378, 30, 418, 30, 2); // column B's right edge, 40 px right
		tap(40, 135);
		// Row 1's bottom edge is at 160, and the 60 px drag gives (50 + 60) / 2 = 55.
		drag(40, 158, 40, 218, 2); // row 1's bottom edge, 60 px down

		chart.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		waitFor(chart::isFinishing);
		// After the save the chart's id has no local record, so the reopen below has to load the
		// chart back from MyDesk.
		assertEquals(null, gv.myDB().getFileMeta(chart.fileMeta.getId()));
		// The launcher is built from the intent the chart started on Back. Its single row is the
		// saved chart.
		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class,
				shadowOf(chart).getNextStartedActivity()).setup().get();
		ListView files = (ListView) launcher.findViewById(R.id.home_list);
		waitFor(() -> files.getAdapter().getCount() == 1);
		// The row view comes from the adapter, so the click works without the list being laid out.
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, files.getAdapter().getItemId(0));
		waitFor(launcher::isFinishing);
		open(shadowOf(launcher).getNextStartedActivity());

		assertEquals(95f, chart.ssheet.getColumnWidth(1), 0f);
		assertEquals(55f, chart.ssheet.getRowHeight(1), 0f);
		tap(155, 135);
		assertEquals("42", text());
		tap(305, 30);
		assertEquals("Cost", text());
	}

	@Test
	public void inASessionAnEditReachesThePeerAsAWeChartEventAndThePeersEventsChangeTheSheet() throws Exception {
		createChart("Budget", "5", "30");
		// The connection-status button opens the create-session dialog, and its positive button
		// creates a session with the class and team entered.
		chart.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.classACTV)).setText("Class 5");
		((EditText) create.findViewById(R.id.teamACTV)).setText("Team");
		create.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		waitFor(chart::inSession);
		// Events may arrive off the test thread, so the list is synchronized. The proxy listener
		// keeps only the fourth argument of onReceiveEvent, the event bytes.
		List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		CollabrifyClient peer = standIns.peer(new CollabrifyClient(gv, "bob@x", "bob", "bob@x", "token", false,
				(CollabrifyListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CollabrifyListener.class },
						(proxy, method, args) -> method.getName().equals("onReceiveEvent") ? received.add((byte[]) args[3]) : null)));
		// The peer joins the session Ada's client is in.
		peer.joinSession(gv.myCollabrifyClient().currentSessionId(), null);
		waitFor(peer::inSession);

		tap(155, 135);
		type("42");
		tap(155, 30);
		drag(228, 30, 288, 30, 3);
		// The cell edit and the column resize reach the peer in that order, as two events.
		waitFor(() -> received.size() == 2);
		WeChartEventTransport_PB edit = WeChartEventTransport_PB.parseFrom(received.get(0));
		assertEquals(WeChartEventType_PB.EDIT_CELL, edit.getEventType());
		assertEquals("ada@example.com", edit.getUserID());
		Cell_PB cell = EditCellEvent_PB.parseFrom(edit.getPayload()).getCell();
		assertEquals(1, cell.getRowIndex());
		assertEquals(0, cell.getColumnIndex());
		assertEquals("42", TextCell_PB.parseFrom(cell.getPayload()).getText());
		WeChartEventTransport_PB resize = WeChartEventTransport_PB.parseFrom(received.get(1));
		assertEquals(WeChartEventType_PB.RESIZE_COLUMN, resize.getEventType());
		assertEquals(ColumnMetaData_PB.newBuilder().setIndex(0).setWidth(105).build(),
				ResizeColumnEvent_PB.parseFrom(resize.getPayload()).getColumnMeta());

		// Row 7 lies past the chart's 5 rows, so the sheet drops that edit and stores nothing for
		// it.
		peer.broadcast(editCell(7, 1, "past the last row"), ""); // dropped
		peer.broadcast(editCell(2, 1, "from bob"), "");
		peer.broadcast(WeChartEventTransport_PB.newBuilder().setEventType(WeChartEventType_PB.RESIZE_ROW).setUserID("bob@x")
				.setPayload(ResizeRowEvent_PB.newBuilder().setRowMeta(RowMetaData_PB.newBuilder().setIndex(2).setHeight(60)).build().toByteString())
				.build().toByteArray(), "");
		// The test waits on the row resize, the last of the three broadcasts.
		waitFor(() -> chart.ssheet.getRowHeight(2) == 60f);
		// Row 2 at 60 units is 120 px tall and spans 160..280, so y 195 falls in it. x 365 falls
		// in column B.
		tap(365, 195); // row 2, column B
		assertEquals("from bob", text());
		assertEquals("from bob", stored(2, 1));
		assertEquals(null, stored(7, 1));
		peer.leaveSession(false);
		gv.myCollabrifyClient().leaveSession(true);
	}

	@Test
	public void aJoinThatEndsBeforeTheSheetIsOnScreenShowsTheSessionsSheetOnceItIs() throws Exception {
		CollabrifyClient peer = standIns.peer(new CollabrifyClient(gv, "bob@x", "bob", "bob@x", "token", false,
				(CollabrifyListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CollabrifyListener.class }, (proxy, method, args) -> null)));
		// The session's base is a 5x30 chart titled "Shared" with one cell, row 1 column 0,
		// holding "from bob". It is written length-delimited.
		ByteArrayOutputStream base = new ByteArrayOutputStream();
		WeChartFile_PB.newBuilder().setFileMeta(WeChartFileMetaData_PB.newBuilder().setNumRows(5).setNumColumns(30).setTitle("Shared"))
				.addCell(EditCellEvent_PB.parseFrom(WeChartEventTransport_PB.parseFrom(editCell(1, 0, "from bob")).getPayload()).getCell())
				.build().writeDelimitedTo(base);
		// The session is tagged with the hidden WeChart tag and "Class 5".
		peer.createSessionWithBase("Team", Arrays.asList(Globals.HIDDEN_TAG_PREFIX + "WeChart", "Class 5"), null, 0,
				new ByteArrayInputStream(base.toByteArray()), false);
		waitFor(peer::inSession);

		// the user joins as the join screen opens a chart; the join ends while the sheet is not on screen yet
		InternalFileMetaData joined = new InternalFileMetaData(UUID.randomUUID().toString(), "", MyDeskFileTypes.WeChart.name(), false);
		// The local record says 99x99 and has no title, so the title and cell checked below can
		// only come from the session's base.
		joined.setAppSpecificMetaData(WeChartFileMetaData_PB.newBuilder().setNumRows(99).setNumColumns(99).build().toByteArray());
		gv.myDB().addFile(joined, null);
		// The intent carries the same extras a join screen sends: the local id, firstTime,
		// joiningSession and the peer's session id.
		ActivityController<SpreadsheetActivity> opening = Robolectric.buildActivity(SpreadsheetActivity.class, new Intent(gv, SpreadsheetActivity.class)
				.putExtra("id", joined.getId()).putExtra("firstTime", true).putExtra("joiningSession", true).putExtra("sessionId", peer.currentSessionId()));
		// Only create has run, so the join completes while the sheet is not yet on screen.
		chart = opening.create().get();
		waitFor(() -> "Shared".equals(((TextView) chart.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)).getText().toString()));
		// The activity is brought on screen only after the title shows the base. The tap then
		// finds the base's cell on the sheet.
		opening.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		tap(155, 135);
		assertEquals("from bob", text());
	}

	/**
	 * Builds an EDIT_CELL transport from bob carrying a text cell. The row and column are not
	 * checked here, which lets a test send one past the grid.
	 */
	private static byte[] editCell(int row, int column, String text) {
		Cell_PB cell = Cell_PB.newBuilder().setCellType(CellType_PB.TEXT_CELL).setRowIndex(row).setColumnIndex(column)
				.setPayload(TextCell_PB.newBuilder().setText(text).build().toByteString()).build();
		return WeChartEventTransport_PB.newBuilder().setEventType(WeChartEventType_PB.EDIT_CELL).setUserID("bob@x")
				.setPayload(EditCellEvent_PB.newBuilder().setCell(cell).build().toByteString()).build().toByteArray();
	}

	@Test
	public void columnsAreNamedPastZAndZzTapsPastTheGridSelectNothingAndAReplacedCellKeepsItsSelection() {
		// The canvas sizes are set before the sheet is built, because this sheet is never laid
		// out.
		Spreadsheet.canvasWidth = 480;
		Spreadsheet.canvasHeight = 500;
		Spreadsheet sheet = new Spreadsheet(RuntimeEnvironment.getApplication(), 2, 800);
		int shown = 0; // the column right of the row headers
		String[] names = { "A", "Z", "AA", "AZ", "BA", "ZZ", "AAA", "ADT" };
		int[] columns = { 0, 25, 26, 51, 52, 701, 702, 799 };
		for (int i = 0; i < names.length; i++) {
			// Panning by -150 px per column brings column columns[i] into the first slot at
			// 80..230, where the tap at x 155 selects its header. For example, going from column 0
			// to column 25 pans by -3750.
			sheet.pan(-150 * (columns[i] - shown), 0);
			shown = columns[i];
			assertEquals(true, sheet.setSelected(155, 30));
			assertEquals(names[i], sheet.getSelectedText());
		}
		// With column 799 in the first slot, x 455 lies right of it. The checks here show column
		// 799 is the last. The tap selects nothing, and the column index becomes -1.
		assertEquals(false, sheet.setSelected(455, 30)); // right of the last column
		assertEquals(-1, sheet.getColumnIndexOfSelectedCell());
		// After panning back toward the start, y 170 lies below the sheet's last row.
		sheet.pan(150 * 800, 0);
		assertEquals(false, sheet.setSelected(155, 170)); // below the last row

		// setCell on the selected column B header carries the selection over to the new cell. A
		// cell placed at an unselected spot stays unselected.
		sheet.setSelected(305, 30); // column B
		ColumnHeaderCell renamed = new ColumnHeaderCell(RuntimeEnvironment.getApplication());
		renamed.setText("Cost");
		sheet.setCell(renamed, 1, -1);
		assertEquals(true, renamed.isSelected());
		assertEquals("Cost", sheet.getSelectedText());
		ColumnHeaderCell other = new ColumnHeaderCell(RuntimeEnvironment.getApplication());
		sheet.setCell(other, 2, -1);
		assertEquals(false, other.isSelected());
		sheet.setSelected(155, 85); // row 0, column A
		TextCell typed = new TextCell(RuntimeEnvironment.getApplication());
		typed.setText("42");
		sheet.setCell(typed, 0, 0);
		assertEquals(true, typed.isSelected());
		assertEquals("42", sheet.getSelectedText());
	}

	/** The text that the local database holds for a cell or header (-1 for a header's other index). */
	private String stored(int row, int column) throws Exception {
		// Reads the whole stored spreadsheet on each call and returns the first cell matching row
		// and column, or null if none matches.
		for (Cell_PB cell : gv.myDB().getSpreadsheet(chart, chart.fileMeta.getId()).getCellList()) {
			if (cell.getRowIndex() == row && cell.getColumnIndex() == column) {
				return TextCell_PB.parseFrom(cell.getPayload()).getText();
			}
		}
		return null;
	}

	/** Creates a chart in the launcher's create dialog and opens it as the launcher does. */
	private void createChart(String name, String rows, String columns) throws Exception {
		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
		launcher.findViewById(R.id.createButton).performClick();
		// The type gallery is found by class. It is clicked with a null view at the position of
		// WeChart.
		Gallery types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Gallery.class);
		for (int i = 0; i < types.getCount(); i++) {
			if ("WeChart".equals(types.getItemAtPosition(i))) {
				types.performItemClick(null, i, i);
			}
		}
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.fileNameET)).setText(name);
		((EditText) create.findViewById(R.id.wechart_activity_home_dialog_setdimensions_rows_edittext)).setText(rows);
		((EditText) create.findViewById(R.id.wechart_activity_home_dialog_setdimensions_columns_edittext)).setText(columns);
		// The positive button confirms the create dialog. The launcher then starts the chart,
		// whose intent open builds.
		create.findViewById(R.id.wecollabrify_alert_dialog_positive_button).performClick();
		open(shadowOf(launcher).getNextStartedActivity());
	}

	private void open(Intent intent) {
		chart = Robolectric.buildActivity(SpreadsheetActivity.class, intent).setup().get();
		// Idling lets work posted during setup run before the test touches the sheet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private View sheet() {
		return chart.findViewById(R.id.wechart_activity_home_spreadsheetviewcontroller);
	}

	private EditText box() {
		return (EditText) chart.findViewById(R.id.wechart_activity_home_mletwd);
	}

	private String text() {
		return box().getText().toString();
	}

	/** Types into the text box and presses the keyboard's Done. */
	private void type(String text) {
		box().setText(text);
		// Done is sent straight to the box, as the keyboard would send it.
		box().onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void tap(float x, float y) {
		// Zero steps means a down and an up at the same point, with no move between them.
		drag(x, y, x, y, 0);
	}

	/** A finger put down on the sheet, moved in equal steps and lifted; then a second passes. */
	private void drag(float x0, float y0, float x1, float y1, int steps) {
		// Every event shares one down time. For example, drag(228, 30, 288, 30, 3) moves through x
		// 248, 268 and 288 before lifting at 288.
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		touch(down, MotionEvent.ACTION_UP, x1, y1);
		// Idling a second after the lift lets callbacks delayed by the gesture run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		sheet().dispatchTouchEvent(event);
		event.recycle();
		// Idling 20 ms after each event also moves the clock on, so successive events carry later
		// times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
