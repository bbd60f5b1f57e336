package edu.umich.imlc.wecollabrify.minilauncher;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfo_PB;
import edu.umich.imlc.mydesk.cloud.client.network.NetUtil;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.service.ConflictActivity;
import edu.umich.imlc.mydesk.test.service.NewUserActivity;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartFileMetaData_PB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The launcher's jobs, driven as a user would, with the MyDesk and Collabrify stand-ins on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniFileLauncherActivityTest {
	/**
	 * One account serves two purposes: the rule signs it in, and storeInCloud registers it with
	 * the cloud. Files seeded by storeInCloud therefore belong to the account the launcher shows.
	 */
	private static final String ACCOUNT = "ada@example.com";
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * The application, cast to Globals. Tests read its local database through myDB, and
	 * nextStarted drains the queue of activities started through it.
	 */
	private final Globals gv = (Globals) RuntimeEnvironment.getApplication();

	// Sign in; Collaborate then opens the session search.
	@Test
	public void withNobodySignedInTheLauncherAsksForASignInAndThenShowsTheAccount() throws Exception {
		// setup runs the launcher through create, start and resume. With nobody signed in, the
		// launcher starts NewUserActivity by itself, and the first assertion checks that.
		ActivityController<MiniFileLauncherActivity> controller = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup();
		MiniFileLauncherActivity launcher = controller.get();
		assertEquals(NewUserActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(View.GONE, launcher.findViewById(R.id.myDeskEmail).getVisibility());

		// Create and Collaborate both refuse to act without a sign-in. Each shows the same "must
		// log in" dialog, and that dialog's "Log in" button starts NewUserActivity again.
		for (int button : new int[] { R.id.createButton, R.id.collaborateButton }) {
			launcher.findViewById(button).performClick();
			assertNotNull(find(dialog(), "You must log in to do that!"));
			click(dialog(), "Log in");
			assertEquals(NewUserActivity.class.getName(), nextStarted().getComponent().getClassName());
		}

		// The launcher is paused and stopped while the sign-up screen is in front. It is restarted
		// only after the submit has finished, so the account is picked up on its restart and
		// resume path.
		controller.pause().stop();
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		((EditText) newUser.findViewById(R.id.first_name_txt)).setText("Ada");
		((EditText) newUser.findViewById(R.id.last_name_txt)).setText("Lovelace");
		((EditText) newUser.findViewById(R.id.email_txt)).setText(ACCOUNT);
		newUser.findViewById(R.id.submit_btn).performClick();
		// The submit completes asynchronously, so waitFor polls until the sign-up screen is
		// finishing.
		waitFor(newUser::isFinishing);
		controller.restart().start().resume();

		assertEquals(0, NetworkOps.getListMetaData().getFileCount()); // the cloud knows the account
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.myDeskEmail).getVisibility());
		assertEquals(ACCOUNT, text(launcher.findViewById(R.id.myDeskEmail)));
		// Tapping the shown email opens the "Change User" dialog, which names the current account.
		// Its "Yes" button starts the sign-up screen again.
		launcher.findViewById(R.id.myDeskEmail).performClick();
		assertNotNull(find(dialog(), "Change User"));
		assertEquals(ACCOUNT, text(dialog().findViewById(R.id.gmailAccountTV)));
		click(dialog(), "Yes");
		assertEquals(NewUserActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Once an account is signed in, Collaborate starts JoinSessionActivity and finishes the
		// launcher.
		launcher.findViewById(R.id.collaborateButton).performClick();
		assertEquals(JoinSessionActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	// Create a file of each type; Back saves it to MyDesk and the launcher lists it.
	@Test
	public void createsAFileOfEachTypeAndBackFromItsEditorSavesAndListsIt() throws Exception {
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		MiniFileLauncherActivity launcher = launcher();
		// Each pair holds a type name in the form MyDeskFileTypes.get accepts, followed by the
		// title to give the file. The "3" and "4" passed below matter only for WeChart, which uses
		// them as rows and columns.
		String[][] files = { { "WeSketch", "Sketchbook" }, { "WeMap", "Ada's map" }, { "WeKWL", "Board" }, { "WeChart", "Chart" } };
		for (String[] file : files) {
			// Confirming the dialog starts the main activity of the chosen type and finishes the
			// launcher.
			createInDialog(launcher, file[0], file[1], "3", "4");
			Intent open = nextStarted();
			assertEquals(MyDeskFileTypes.get(file[0]).getMainActivity().getName(), open.getComponent().getClassName());
			assertTrue(launcher.isFinishing());

			// start builds the editor from this same intent, so its extras, such as "id", reach
			// the editor.
			Activity editor = start(open);
			assertEquals(file[1], text(editor.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)));
			if (file[0].equals("WeKWL")) { // a project board has four pages
				assertEquals(4, ((ViewPager) editor.findViewById(R.id.chart_viewPager)).getAdapter().getCount());
			} else if (file[0].equals("WeChart")) {
				// The chart's metadata is read from the local database under the intent's id. Rows
				// 3 and columns 4 entered in the dialog give "Chart 3x4".
				WeChartFileMetaData_PB chart = WeChartFileMetaData_PB.parseFrom(gv.myDB().getFileMeta(open.getStringExtra("id")).getAppSpecificMetaData());
				assertEquals("Chart 3x4", chart.getTitle() + " " + chart.getNumRows() + "x" + chart.getNumColumns());
			}
			// Back saves the file, shows the success toast and starts a fresh launcher. The loop
			// then continues with that launcher in place of the finished one.
			editor.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
			waitFor(editor::isFinishing);
			assertEquals("File " + file[1] + " saved successfully!", toast());
			Intent back = nextStarted();
			assertEquals(MiniFileLauncherActivity.class.getName(), back.getComponent().getClassName());
			launcher = (MiniFileLauncherActivity) start(back);
			ListView list = list(launcher);
			// The list loads asynchronously, so the test polls until the new title appears.
			waitFor(() -> names(list).contains(file[1]));
		}
		// Four files are expected in the cloud, one per type created by the loop.
		assertEquals(4, NetworkOps.getListMetaData().getFileCount());
		assertEquals("WeKWL", typeInCloud("Board"));
	}

	// The list, newest first, and both sort headers.
	@Test
	public void listsTheFilesNewestFirstAndEachSortHeaderFlipsTheOrder() throws Exception {
		// storeInCloud sleeps 5 ms after each file, so Beta is the newest and Gamma the oldest.
		// The default newest-first order is therefore Beta, alpha, Gamma.
		storeInCloud("Gamma", "WeMap");
		storeInCloud("alpha", "WeSketch");
		storeInCloud("Beta", "WeKWL");
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		ActivityController<MiniFileLauncherActivity> controller = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup();
		MiniFileLauncherActivity launcher = controller.get();
		ListView list = list(launcher);
		waitFor(() -> names(list).equals(List.of("Beta", "alpha", "Gamma")));

		TextView nameHeader = (TextView) launcher.findViewById(R.id.minilauncher_activity_home_file_name_header_textview);
		TextView typeHeader = (TextView) launcher.findViewById(R.id.minilauncher_activity_home_file_type_header_textview);
		assertEquals("File Name", text(nameHeader));
		// The first click on the name header sorts descending and marks the header "▼". Gamma,
		// Beta, alpha shows the comparison ignores case, because a lowercase alpha still sorts as
		// A. A second click flips to ascending and marks it "▲".
		nameHeader.performClick();
		assertEquals("▼ File Name", text(nameHeader));
		waitFor(() -> names(list).equals(List.of("Gamma", "Beta", "alpha")));
		nameHeader.performClick();
		assertEquals("▲ File Name", text(nameHeader));
		waitFor(() -> names(list).equals(List.of("alpha", "Beta", "Gamma")));

		// Sorting by type orders the rows by their types: WeKWL (Beta), then WeMap (Gamma), then
		// WeSketch (alpha). Choosing the type header also clears the arrow from the name header.
		typeHeader.performClick();
		assertEquals("▲ File Type", text(typeHeader));
		assertEquals("File Name", text(nameHeader));
		waitFor(() -> names(list).equals(List.of("Beta", "Gamma", "alpha")));
		typeHeader.performClick();
		assertEquals("▼ File Type", text(typeHeader));
		waitFor(() -> names(list).equals(List.of("alpha", "Gamma", "Beta")));
		nameHeader.performClick();
		waitFor(() -> names(list).equals(List.of("alpha", "Beta", "Gamma")));
		// Row 1 in ascending name order is Beta. Its duplicate, Beta-Dup, belongs between Beta and
		// Gamma.
		longClickRow(list, 1);
		click(dialog(), "Duplicate"); // the files change, and the loaders of the other sorts reload too
		waitFor(() -> names(list).size() == 4);
		// Draining the queued tasks, sleeping and idling gives a reload from any other sort's
		// loader time to land. The assertion then checks that the name order survives those
		// reloads.
		StandIns.waitForQueuedTasks();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("alpha", "Beta", "Beta-Dup", "Gamma"), names(list));

		// After the recreate the sort falls back to newest first. Beta-Dup, the last file made,
		// now leads the list.
		controller.recreate(); // the device turns: the new screen lists newest first again
		ListView turned = list(controller.get());
		waitFor(() -> names(turned).equals(List.of("Beta-Dup", "Beta", "alpha", "Gamma")));
	}

	// Open a listed file of each type from the cloud, then one from its local copy.
	@Test
	public void opensAListedFileFromTheCloudAndThenFromItsLocalCopy() throws Exception {
		// Every type gets one cloud file named "<type> file".
		String[] types = { "WeSketch", "WeMap", "WeKWL", "WeChart" };
		for (String type : types) {
			storeInCloud(type + " file", type);
		}
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		// The loop overwrites id on each pass, so it ends holding the id of the WeChart file, the
		// last type opened.
		String id = null;
		for (String type : types) {
			MiniFileLauncherActivity launcher = launcher();
			ListView list = list(launcher);
			waitFor(() -> list.getAdapter().getCount() == types.length);
			// The row is located by name because the list is in newest-first order, not in the
			// order of types.
			clickRow(list, names(list).indexOf(type + " file"));
			// On a file's first open the launcher shows a "Loading file" dialog while it fetches
			// the file, and only afterwards finishes.
			assertNotNull(find(dialog(), "Loading file: " + type + " file"));
			waitFor(launcher::isFinishing);
			Intent open = nextStarted();
			id = open.getStringExtra("id");
			Activity editor = start(open);
			assertEquals(MyDeskFileTypes.get(type).getMainActivity(), editor.getClass());
			assertEquals(type + " file", text(editor.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)));
		}

		MiniFileLauncherActivity again = launcher();
		ListView list = list(again);
		waitFor(() -> list.getAdapter().getCount() == types.length);
		// Dialogs recorded so far are cleared so the null check below covers only this click. A
		// second open of the WeChart file shows no loading dialog, finishes the launcher at once
		// and sends the same id.
		ShadowDialog.reset();
		clickRow(list, names(list).indexOf("WeChart file"));
		assertTrue(again.isFinishing());
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(id, nextStarted().getStringExtra("id"));
	}

	// Long press; the options, Duplicate and Delete.
	@Test
	public void longPressShowsTheFileAndDuplicatesAndDeletesIt() throws Exception {
		String id = storeInCloud("Notes", "WeMap");
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		MiniFileLauncherActivity launcher = launcher();
		ListView list = list(launcher);
		waitFor(() -> list.getAdapter().getCount() == 1);

		// The options dialog shows the file's name and type, the type's theme colour and the
		// last-modified date. The date is formatted from the cloud timestamp, and the version is
		// "1" for a freshly stored file.
		longClickRow(list, 0);
		View options = dialog();
		assertNotNull(find(options, "Edit File"));
		assertEquals("Notes", text(options.findViewById(R.id.fileName)));
		assertEquals("WeMap", text(options.findViewById(R.id.fileType)));
		assertEquals(MyDeskFileTypes.WeMap.getAppThemeColor(launcher),
				((ColorDrawable) options.findViewById(R.id.fileColor).getBackground()).getColor());
		assertEquals(Utils.dateFormatter.format(NetworkOps.getFileMetaData(id).getTimestamp()),
				text(options.findViewById(R.id.minilauncher_dialog_file_options_last_modified_date_tv)));
		assertEquals("1", text(options.findViewById(R.id.minilauncher_dialog_file_options_version_no_tv)));
		// The Duplicate button has white text on a rounded background whose first corner radius is
		// 15.
		TextView duplicate = (TextView) find(options, "Duplicate");
		assertEquals(Color.WHITE, duplicate.getCurrentTextColor());
		assertEquals(15, ((GradientDrawable) duplicate.getBackground()).getCornerRadii()[0], 0);
		click(options, "Duplicate");
		// The duplicate takes the name plus "-Dup" and keeps the WeMap type in the cloud.
		waitFor(() -> names(list).contains("Notes-Dup"));
		assertEquals("WeMap", typeInCloud("Notes-Dup"));

		longClickRow(list, names(list).indexOf("Notes-Dup"));
		// Delete in the options dialog opens a confirmation that names the file. The
		// confirmation's own Delete removes the file from both the list and the cloud, and leaves
		// no dialog showing.
		click(dialog(), "Delete");
		assertNotNull(find(dialog(), "Are you sure you want to delete 'Notes-Dup'?"));
		click(dialog(), "Delete");
		waitFor(() -> names(list).equals(List.of("Notes")));
		assertEquals(1, NetworkOps.getListMetaData().getFileCount());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
	}

	// A failed open syncs the list; a save over a newer cloud version opens the conflict screen.
	@Test
	public void syncBringsCloudFilesInAndASaveOverANewerVersionOpensTheConflictScreen() throws Exception {
		String old = storeInCloud("Old", "WeMap");
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		MiniFileLauncherActivity launcher = launcher();
		ListView list = list(launcher);
		waitFor(() -> names(list).equals(List.of("Old")));
		// Both cloud changes happen behind the launcher's back, so its list still shows Old.
		NetworkOps.deleteFile(old); // on another device
		String id = storeInCloud("New", "WeMap");

		// Opening Old fails because it is gone from the cloud. The launcher then toasts and
		// re-syncs, which replaces the list with New.
		clickRow(list, 0);
		waitFor(() -> names(list).equals(List.of("New")));
		assertEquals("Syncing files... Please try again in a few moments. ", toast());

		clickRow(list, 0);
		waitFor(launcher::isFinishing);
		Activity map = start(nextStarted());
		File newer = File.createTempFile("newer", null);
		// Overwriting New in the cloud leaves the cloud ahead of the copy the editor opened, so
		// the editor's save below meets a newer version.
		NetworkOps.overWriteFile(newer, id, "New", "WeMap", 1); // on another device
		newer.delete();
		map.findViewById(R.id.wecollabrify_apps_titlebar_back_button).performClick();
		waitFor(map::isFinishing);
		assertEquals("Failed saving file New", toast());
		// Besides the failure toast, the failed save starts two activities: the launcher and the
		// conflict screen.
		Intent conflict = nextStarted(); // the latest first
		assertEquals(MiniFileLauncherActivity.class.getName(), conflict.getComponent().getClassName());
		conflict = nextStarted();
		assertEquals(ConflictActivity.class.getName(), conflict.getComponent().getClassName());
		Activity screen = start(conflict);
		assertEquals("Conflict: a newer version is in MyDesk", screen.getTitle().toString());
		assertNotNull(screen.findViewById(edu.umich.imlc.mydesk.test.service.R.id.list));
	}

	// The checks the jobs rest on: a name, valid dimensions, a known type.
	@Test
	public void createNeedsANameAndDimensionsAndUnknownTypesAreRefused() throws Exception {
		// For an unknown type, storeInCloud skips the local copy and uploads an empty temp file.
		storeInCloud("Mystery", "Unknown");
		standIns.signIn(ACCOUNT, "Ada Lovelace");
		MiniFileLauncherActivity launcher = launcher();
		ListView list = list(launcher);
		waitFor(() -> list.getAdapter().getCount() == 1);

		// A tap on a file of unknown type and a long press on it both just toast the type, and the
		// launcher stays open.
		clickRow(list, 0);
		assertEquals("Unsupported file type \"Unknown\"", toast());
		longClickRow(list, 0);
		assertEquals("Unsupported file type \"Unknown\"", toast());
		assertFalse(launcher.isFinishing());

		// With an empty name the dialog toasts and stays open, so Cancel has to close it.
		createInDialog(launcher, "WeMap", "", null, null);
		assertEquals("You must specify a name for your file.", toast());
		click(dialog(), "Cancel");
		// Zero rows is refused and the dialog stays open, which lets the loop refill the same
		// fields. The loop tries zero columns, "00" rows, an empty field on either side, and a
		// column count above the int range.
		createInDialog(launcher, "WeChart", "Chart", "0", "4");
		assertEquals("You must enter valid dimensions for your chart!", toast());
		for (String[] dimensions : new String[][] { { "3", "0" }, { "00", "4" }, { "", "4" }, { "3", "" }, { "3", "99999999999" } }) {
			// The toast record is cleared so each assertion sees only the toast from this attempt.
			ShadowToast.reset();
			((EditText) dialog().findViewById(R.id.wechart_activity_home_dialog_setdimensions_rows_edittext)).setText(dimensions[0]);
			((EditText) dialog().findViewById(R.id.wechart_activity_home_dialog_setdimensions_columns_edittext)).setText(dimensions[1]);
			click(dialog(), "Create");
			assertEquals("You must enter valid dimensions for your chart!", toast());
		}
		assertFalse(launcher.isFinishing());
		// None of the refused attempts started an activity.
		assertEquals(null, shadowOf(gv).getNextStartedActivity());
	}

	/** Create, the type in the gallery, then the "Create <Type>" dialog filled in and confirmed. */
	private void createInDialog(MiniFileLauncherActivity launcher, String type, String name, String rows, String columns) {
		// Create first opens a "Select a file type" gallery. The loop scans its items for the
		// type's name.
		launcher.findViewById(R.id.createButton).performClick();
		assertNotNull(find(dialog(), "Select a file type"));
		AdapterView<?> gallery = (AdapterView<?>) findGallery(dialog());
		int position = 0;
		while (!type.equals(gallery.getItemAtPosition(position))) {
			position++;
		}
		// performItemClick takes the child view, and children are indexed from the first visible
		// item, hence position minus getFirstVisiblePosition.
		gallery.performItemClick(gallery.getChildAt(position - gallery.getFirstVisiblePosition()), position, position);
		assertNotNull(find(dialog(), "Create " + type));
		View create = dialog();
		((EditText) create.findViewById(R.id.fileNameET)).setText(name);
		// Only WeKWL shows the radio group, and only WeChart shows the dimension fields.
		assertEquals(type.equals("WeKWL") ? View.VISIBLE : View.GONE, create.findViewById(R.id.kwlRadioGroup).getVisibility());
		assertEquals(type.equals("WeChart") ? View.VISIBLE : View.GONE, create.findViewById(R.id.wechartSetDimensions).getVisibility());
		// A WeKWL file is made as a project board, which the first test expects to have four
		// pages.
		if (type.equals("WeKWL")) {
			((RadioButton) create.findViewById(R.id.project_board_radio)).setChecked(true);
		} else if (type.equals("WeChart")) {
			((EditText) create.findViewById(R.id.wechart_activity_home_dialog_setdimensions_rows_edittext)).setText(rows);
			((EditText) create.findViewById(R.id.wechart_activity_home_dialog_setdimensions_columns_edittext)).setText(columns);
		}
		click(create, "Create");
		// Idling runs whatever the Create click posted, such as starting the editor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the intent names. */
	private static Activity start(Intent intent) throws Exception {
		// The class is resolved from the intent's component name, and the activity is built with
		// the intent so its extras reach it. setup runs it through resume.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private MiniFileLauncherActivity launcher() {
		return Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
	}

	/** Stores a new file in the account's MyDesk cloud, as another device would; returns its id. */
	private String storeInCloud(String name, String type) throws Exception {
		// A random UUID serves as the file id for both the local record and the cloud.
		String id = UUID.randomUUID().toString();
		File content = File.createTempFile("content", null);
		// For a known type, the file is first added to the local database with the type's base
		// file, and its content is read through the storage helper. The local copy is then
		// deleted, so only the cloud holds the file. Every known type gets 3x3 WeChart metadata
		// titled with the name.
		if (MyDeskFileTypes.get(type) != MyDeskFileTypes.Unknown) {
			InternalFileMetaData meta = new InternalFileMetaData(id, name, type, false);
			meta.setAppSpecificMetaData(WeChartFileMetaData_PB.newBuilder().setNumRows(3).setNumColumns(3).setTitle(name).build().toByteArray());
			gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.get(type), gv));
			InternalFileStorageHelper helper = InternalFileStorageHelper.get(type, gv, gv);
			content = helper.get(meta, gv);
			helper.delete(meta);
		}
		// Registering the account and making it the current email come before createFile, so the
		// file lands in the signed-in account.
		NetworkOps.createNewUser("Ada", "Lovelace", ACCOUNT);
		NetUtil.setUserEmail(ACCOUNT);
		NetworkOps.createFile(content, id, name, type);
		content.delete();
		Thread.sleep(5); // the next file is newer
		return id;
	}

	/**
	 * Returns the type of the first cloud file with that exact name, or null if no file has it.
	 */
	private static String typeInCloud(String name) throws Exception {
		for (FileShortInfo_PB file : NetworkOps.getListMetaData().getFileList()) {
			if (file.getFileName().equals(name)) {
				return file.getFileType();
			}
		}
		return null;
	}

	private static ListView list(Activity launcher) {
		return (ListView) launcher.findViewById(R.id.home_list);
	}

	/**
	 * Each row view is built through the adapter with no recycled view and its title is read. This
	 * works for rows that are not laid out.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.filelist_title)));
		}
		return names;
	}

	/**
	 * getChildAt(position) matches the row only while the list is scrolled to the top, because
	 * children are indexed from the first visible row.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The long-click listener is called directly, not reached through touch events.
	 */
	private static void longClickRow(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling first makes sure starts posted to the main looper are recorded. Each call removes one
	 * intent from the queue and returns null when the queue is empty.
	 */
	private Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(gv).getNextStartedActivity();
	}

	/** The dialog in front. */
	private static View dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		// The decor view of the most recently shown dialog, so searches cover its whole window.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		// The launcher shows its toasts in a custom view, and the text is read from its
		// customToastTV.
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.customToastTV));
	}

	private static void click(View root, String label) {
		View button = find(root, label);
		// The assertion message names the label that was not found.
		assertNotNull("No " + label, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view whose text is the label. */
	private static View find(View view, String label) {
		// A subtree that is not visible is skipped as a whole, so a hidden view with the same
		// label never matches.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && label.equals(text(view))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first AdapterView in a depth-first walk; the create dialog's type gallery is
	 * found this way.
	 */
	private static View findGallery(View view) {
		if (view instanceof AdapterView) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findGallery(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Casts to TextView, so the view must be one.
	 */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
