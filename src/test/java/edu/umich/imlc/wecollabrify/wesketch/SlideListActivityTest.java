/*
 * Drives the WeSketch slide list through Robolectric with native graphics on a 360x640dp screen,
 * checking each action both in the list's rows and in the slide order the database holds. Before
 * each test a user is signed in; a test then builds a sketchbook with the SketchUser helpers or
 * the launcher's Create dialog and clicks, long-clicks or drags as a user would. The draw helper
 * stores a point of its stroke in a field, which the slide show test reads back to sample pixels,
 * so draw must run before that field is used.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import static edu.umich.imlc.wecollabrify.wesketch.SketchUser.*;
import static org.junit.Assert.*;

import android.graphics.Point;
import android.view.View;
import android.widget.*;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The slide list: open, add, move, duplicate and delete slides, and the slide show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SlideListActivityTest {
	/**
	 * Opaque ARGB values as getPixel returns them: the blank slide background, and the colour of a
	 * stroke drawn without first picking a tool.
	 */
	private static final int WHITE = 0xffffffff, BLACK = 0xff000000;
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Set anew by signInAnn before every test.
	 */
	private Globals gv;
	/** A point of the canvas on the last stroke drawn. */
	private Point stroke;

	@Before
	public void signInAnn() throws Exception {
		gv = standIns.signIn("ann@example.com", "ann@example.com");
		// Runs work that sign-in posted to the main looper, so activities built afterwards see a
		// finished sign-in.
		ShadowLooper.idleMainLooper();
	}

	private static View row(SlideListActivity list, int position) {
		// The row is built fresh from the adapter with no view to reuse, so it reflects the
		// adapter's current data even when the ListView has not laid out its children.
		ListView slides = list.findViewById(R.id.wesketch_activity_slide_listview);
		return slides.getAdapter().getView(position, null, slides);
	}

	private static int rows(SlideListActivity list) {
		return ((ListView) list.findViewById(R.id.wesketch_activity_slide_listview)).getAdapter().getCount();
	}

	/** Long-clicks the row, which opens the slide's options. */
	static void options(SlideListActivity list, int position) {
		ListView slides = list.findViewById(R.id.wesketch_activity_slide_listview);
		// Calls the listener directly instead of simulating a gesture; assertTrue requires the
		// listener to report the long click as handled.
		assertTrue(slides.getOnItemLongClickListener().onItemLongClick(slides, row(list, position), position, position));
	}

	/** The slide ids in the order the list holds them, which the database must hold too. */
	private List<String> slideIds(SlideListActivity list) {
		// Every call checks that the in-memory order and the database order agree; the list
		// returned is the live one, so it changes when slides move.
		assertEquals(gv.currentSketchFile.slideIds, gv.myDB().getSlideIds(list.fileMeta.getId()));
		return gv.currentSketchFile.slideIds;
	}

	private File thumbnail(String slideId) {
		// A slide's thumbnail is a file in the app's files directory named by the slide id
		// followed by "thumbnail".
		return new File(gv.getFilesDir(), slideId + "thumbnail");
	}

	/** Draws a stroke on the slide at the position and comes back to the list. */
	private SlideListActivity draw(SlideListActivity list, int position) {
		EditSlideActivity esa = openSlide(list, position);
		drag(esa, 20, 20, 120, 120);
		// The drag from (20, 20) to (120, 120) passes through (70, 70); offsetting that by
		// getScreenLocation gives the point kept for later pixel checks.
		stroke = new Point(esa.getScreenLocation().x + 70, esa.getScreenLocation().y + 70);
		// Going back starts a new slide list; callers must use the returned activity, not the one
		// passed in.
		esa.onBackPressed();
		return next(esa, SlideListActivity.class);
	}

	@Test
	public void newSketchbookFromTheLauncherOpensAndAddAppendsSlides() {
		MiniFileLauncherActivity launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup().get();
		launcher.findViewById(R.id.createButton).performClick();
		Gallery types = all(dialogView(), Gallery.class).get(0);
		// The Gallery position used is the enum's ordinal, so the type list must follow the enum's
		// order.
		int weSketch = MyDeskFileTypes.WeSketch.ordinal();
		types.performItemClick(types.getAdapter().getView(weSketch, null, types), weSketch, weSketch);
		((EditText) dialogView().findViewById(R.id.fileNameET)).setText("Trip");
		clickInDialog("Create");
		SlideListActivity list = next(launcher, SlideListActivity.class);
		assertEquals("Trip", ((TextView) list.findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview)).getText().toString());
		assertEquals(0, rows(list));
		list.findViewById(R.id.wesketch_activity_slidelist_addslide_button).performClick();
		list.findViewById(R.id.wesketch_activity_slidelist_addslide_button).performClick();
		assertEquals(2, slideIds(list).size());
		assertEquals(2, rows(list));
		// A new slide's thumbnail is plain white, sampled here at (200, 200).
		assertEquals(WHITE, pixel(row(list, 1).findViewById(R.id.wesketch_slide_list_item_slide_imageview), 200, 200));
	}

	@Test
	public void moveArrowsSwapTheSlideWithItsNeighbour() {
		SlideListActivity list = newSketchbook(gv, "Trip", 3);
		// Copied because slideIds returns the live list, which the moves below change.
		List<String> before = Arrays.asList(slideIds(list).toArray(new String[0]));
		options(list, 0);
		// The dialog names the slide by its 1-based position and the slide count.
		assertNotNull(find(dialogView(), "Slide 1/3"));
		clickInDialog("Move");
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.wesketch_slide_list_item_slide_down_imageview).getVisibility());
		row(list, 0).findViewById(R.id.wesketch_slide_list_item_slide_down_imageview).performClick();
		// Down on the first row swaps it with the second: ids [a, b, c] become [b, a, c]; up on
		// row 1 then restores the original order.
		assertEquals(Arrays.asList(before.get(1), before.get(0), before.get(2)), slideIds(list));
		row(list, 1).findViewById(R.id.wesketch_slide_list_item_slide_up_imageview).performClick();
		assertEquals(before, slideIds(list));
	}

	@Test
	public void duplicatePutsACopyOfTheDrawingAfterTheSlide() throws Exception {
		SlideListActivity list = draw(newSketchbook(gv, "Trip", 2), 0);
		String first = slideIds(list).get(0), last = slideIds(list).get(1);
		options(list, 0);
		clickInDialog("Duplicate");
		assertEquals(3, rows(list));
		// The copy goes straight after the original, at index 1, which pushes the last slide to
		// index 2.
		String copy = slideIds(list).get(1);
		assertEquals(Arrays.asList(first, copy, last), slideIds(list));
		assertArrayEquals(Files.readAllBytes(thumbnail(first).toPath()), Files.readAllBytes(thumbnail(copy).toPath()));
		EditSlideActivity esa = openSlide(list, 1);
		// (70, 70) lies on the copied stroke, and the copy holds exactly that one event.
		assertEquals(BLACK, pixel(esa, 70, 70));
		assertEquals(1, gv.myDB().getSlideEvents(copy, esa.fileMeta.getId(), gv).size());
	}

	@Test
	public void deleteAsksThenRemovesTheSlide() {
		SlideListActivity list = newSketchbook(gv, "Trip", 2);
		String first = slideIds(list).get(0), second = slideIds(list).get(1);
		options(list, 0);
		clickInDialog("Delete");
		// Delete only asks for confirmation; nothing is removed until Yes is clicked.
		assertNotNull(find(dialogView(), "Are you sure you want to delete this slide?"));
		clickInDialog("Yes");
		assertEquals(Arrays.asList(second), slideIds(list));
		assertEquals(1, rows(list));
		// Deleting a slide also deletes its thumbnail file and leaves the other slide's thumbnail
		// in place.
		assertFalse(thumbnail(first).exists());
		assertTrue(thumbnail(second).exists());
	}

	@Test
	public void slideShowShowsEachSlideInTurn() {
		// The stroke goes on the second slide, so the show opens on a slide that is blank at the
		// stroke point.
		SlideListActivity list = draw(newSketchbook(gv, "Trip", 2), 1);
		list.findViewById(R.id.wesketch_activity_slidelist_slideshow_button).performClick();
		SlideShowActivity show = next(list, SlideShowActivity.class);
		View slide = show.findViewById(R.id.wesketch_activity_slideshow_ssvc);
		int x = stroke.x / 2, y = stroke.y / 2; // shown at half size
		assertEquals(WHITE, pixel(slide, x, y));
		// A click advances to the drawn slide.
		slide.performClick();
		assertEquals(BLACK, pixel(slide, x, y));
		show.findViewById(R.id.wesketch_activity_slideshow_speed_button).performClick();
		assertNotNull(find(show.getWindow().getDecorView(), "Fast"));
		show.findViewById(R.id.wesketch_activity_slideshow_play_button).performClick();
		// After one second of main-looper time at Fast speed, the show has moved off the drawn
		// slide.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(WHITE, pixel(slide, x, y));
		show.onBackPressed();
		// Back from the show leads to a fresh slide list that still holds both slides.
		assertEquals(2, rows(next(show, SlideListActivity.class)));
	}
}
