/*
 * Robolectric tests of EditSlideActivity, with native graphics on a 360 by 640 dp screen. Before
 * each test a signed-in user opens the first slide of a new two-slide sketchbook. Each test uses
 * the SketchUser helpers to pick tools and drag on the slide. It then checks screen pixels at view
 * coordinates and the events stored for the slide, often the newest one through last(). Some tests
 * leave through back to the slide list or the launcher and reopen, so what they check must come
 * from storage.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static edu.umich.imlc.wecollabrify.wesketch.SketchUser.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.*;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.events.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The slide editor: each tool, undo and redo, slide arrows, back, save and reopen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EditSlideActivityTest {
	/**
	 * Opaque ARGB colours compared with pixels and with the colours in stored events.
	 */
	private static final int WHITE = 0xffffffff, BLACK = 0xff000000, RED = 0xffff0000;
	@Rule
	public final StandIns standIns = new StandIns();
	private Globals gv;
	/**
	 * The editor under test; tests that reopen a slide replace it.
	 */
	private EditSlideActivity esa;

	@Before
	public void openTheFirstOfTwoSlides() throws Exception {
		gv = standIns.signIn("ann@example.com", "ann@example.com");
		// Runs queued main-thread work from sign-in before the sketchbook is made.
		ShadowLooper.idleMainLooper();
		esa = openSlide(newSketchbook(gv, "Shapes", 2), 0);
	}

	/**
	 * The newest stored event; with none stored, the index -1 throws.
	 */
	private SketchEvent last() {
		return stored(esa).get(stored(esa).size() - 1);
	}

	/**
	 * Chooses pure red through the colour dialog; the tests then expect shapes and the swatch in
	 * red.
	 */
	private void chooseRed() {
		esa.findViewById(R.id.wesketch_editslide_toolbar_button_color_display_imagebutton).performClick();
		for (SeekBar bar : all(dialogView(), SeekBar.class)) { // hue 0, full saturation and value
			// A bar whose maximum is 360 is taken as the hue bar and set to 0; each other bar goes
			// to its maximum.
			bar.setProgress(bar.getMax() == 360 ? 0 : bar.getMax());
		}
		clickInDialog("OK");
	}

	/**
	 * The default stroke from (20, 20) to (120, 120) covers (70, 70) on its diagonal but not (70,
	 * 85), 15 px off it. The thick stroke along y = 200 is stored with width 40, so its half-width
	 * of 20 reaches (100, 215).
	 */
	@Test
	public void paintbrushDrawsStrokesOfTheChosenThickness() {
		drag(esa, 20, 20, 120, 120);
		assertEquals(BLACK, pixel(esa, 70, 70));
		assertEquals(WHITE, pixel(esa, 70, 85));
		esa.findViewById(R.id.wesketch_editslide_toolbar_button_thickness_imagebutton).performClick();
		pickItem(3); // thick
		drag(esa, 20, 200, 200, 200);
		assertEquals(BLACK, pixel(esa, 100, 215));
		assertEquals(40f, ((EventDrawLine) last()).strokeWidth, 0);
		assertEquals(2, stored(esa).size());
	}

	/**
	 * The rectangle spans (100, 40) to (160, 100): its middle (130, 70) is red, while (95, 70), 5
	 * px left of its edge, stays white. The oval fills the box from (100, 140) to (200, 240), so
	 * its centre (150, 190) is red. The point (105, 145), near the box's corner, lies outside the
	 * ellipse.
	 */
	@Test
	public void rectangleAndOvalAreFilledInTheChosenColour() {
		pickTool(esa, "Rectangle");
		chooseRed();
		drag(esa, 100, 40, 160, 100);
		assertEquals(RED, pixel(esa, 130, 70));
		assertEquals(WHITE, pixel(esa, 95, 70));
		assertEquals(RED, ((EventDrawRect) last()).color);
		pickTool(esa, "Oval");
		drag(esa, 100, 140, 200, 240);
		assertEquals(RED, pixel(esa, 150, 190));
		assertEquals(WHITE, pixel(esa, 105, 145));
		assertTrue(last() instanceof EventDrawCircle);
	}

	/**
	 * Adds a text box at a tapped point, names it through the dialog, then moves it, resizes it
	 * and confirms. The stored location is checked against the slide's screen location plus a view
	 * offset.
	 */
	@Test
	public void textIsAddedRenamedMovedAndResized() {
		pickTool(esa, "Text");
		esa.findViewById(R.id.wesketch_editslide_toolbar_text_add_imagebutton).performClick();
		drag(esa, 60, 60, 60, 60); // a tap
		((EditText) dialogView().findViewById(R.id.editTextET)).setText("Hi");
		clickInDialog("Save");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		chooseRed();
		View swatch = esa.findViewById(R.id.wesketch_editslide_toolbar_button_color_display_imagebutton);
		assertArrayEquals(new WeCollabrifyButtonBackground(esa, RED, true).getDrawable().getColors(),
				((GradientDrawable) swatch.getBackground()).getColors());
		drag(esa, 60, 60, 110, 90);
		esa.findViewById(R.id.sizeAndMovementModeButton).performClick();
		click(popup(), "Resize");
		drag(esa, 150, 150, 200, 200);
		esa.findViewById(R.id.confirmBuildButton).performClick();
		assertEquals(View.GONE, esa.findViewById(R.id.buildToolbarLL).getVisibility());
		EventDrawText text = (EventDrawText) last();
		assertEquals("Hi", text.text);
		assertEquals(new PointF(esa.getScreenLocation().x + 100, esa.getScreenLocation().y + 80), text.location);
		Bitmap screen = screen(esa);
		int ink = 0; // points drawn, weighing more left of the text
		// The index runs over the top-left 200 by 200 pixels, with column x / 200 and row x % 200.
		// A non-white pixel in a column below 95 adds 100000; any other adds 1. The test passes
		// only when more than 50 pixels are inked and none lie left of column 95, since a single
		// one there makes the sum at least 100000.
		for (int x = 0; x < 200 * 200; x++) {
			ink += screen.getPixel(x / 200, x % 200) == WHITE ? 0 : x < 95 * 200 ? 100000 : 1;
		}
		assertTrue(ink > 50 && ink < 100000);
	}

	/**
	 * "Hello" is wider than tall. Dragging in Rotate mode from its bottom centre straight down
	 * turns it about 90 degrees, so its ink becomes taller than wide. Duplicating the slide from
	 * the list and opening the copy at position 1 must give the same rotation and the same ink
	 * box.
	 */
	@Test
	public void aDragInRotateModeTurnsTheTextAndItKeepsItsRotationAlsoInADuplicate() {
		pickTool(esa, "Text");
		esa.findViewById(R.id.wesketch_editslide_toolbar_text_add_imagebutton).performClick();
		drag(esa, 60, 60, 60, 60);
		((EditText) dialogView().findViewById(R.id.editTextET)).setText("Hello");
		clickInDialog("Save");
		Rect wide = ink(esa);
		assertTrue(wide.width() > wide.height());
		esa.findViewById(R.id.sizeAndMovementModeButton).performClick();
		click(popup(), "Rotate");
		drag(esa, wide.centerX(), wide.bottom, wide.centerX(), 500); // straight below the text's centre
		Rect turned = ink(esa);
		assertTrue(turned.height() > turned.width());
		esa.findViewById(R.id.confirmBuildButton).performClick();
		assertEquals(90, ((EventDrawText) last()).rotation, 2);
		Rect stored = ink(esa);
		assertTrue(stored.height() > stored.width());
		esa.onBackPressed();
		SlideListActivity list = next(esa, SlideListActivity.class);
		SlideListActivityTest.options(list, 0);
		clickInDialog("Duplicate");
		esa = openSlide(list, 1);
		assertEquals(90, ((EventDrawText) last()).rotation, 2);
		assertEquals(stored, ink(esa));
	}

	/** The smallest rectangle around everything not white on the screen. */
	private Rect ink(EditSlideActivity esa) {
		// Starts from an inverted box (left = width, right = 0, and the same for top and bottom),
		// so the first non-white pixel sets all four sides. With no ink the box stays inverted.
		// right and bottom end on the last inked column and row, not one past them.
		Bitmap screen = screen(esa);
		Rect ink = new Rect(screen.getWidth(), screen.getHeight(), 0, 0);
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				if (screen.getPixel(x, y) != WHITE) {
					ink.set(Math.min(ink.left, x), Math.min(ink.top, y), Math.max(ink.right, x), Math.max(ink.bottom, y));
				}
			}
		}
		return ink;
	}

	/**
	 * The selection box from (90, 30) to (170, 110) encloses the rectangle. Dragging from its
	 * middle down 100 px clears (130, 70) and fills (130, 170). The stored move's destRect is
	 * sourceRect shifted 100 in y. A second selection, then undone, leaves two stored events: the
	 * rectangle and the move.
	 */
	@Test
	public void selectionMovesItsPixelsWhereTheFingerStops() {
		pickTool(esa, "Rectangle");
		drag(esa, 100, 40, 160, 100);
		pickTool(esa, "Select & Move");
		drag(esa, 90, 30, 170, 110);
		drag(esa, 130, 70, 130, 170);
		assertEquals(WHITE, pixel(esa, 130, 70));
		assertEquals(BLACK, pixel(esa, 130, 170));
		EventMoveSelection move = (EventMoveSelection) last();
		Rect expected = new Rect(move.sourceRect);
		expected.offset(0, 100);
		assertEquals(expected, move.destRect);
		drag(esa, 20, 200, 60, 240);
		esa.findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton).performClick();
		assertEquals(WHITE, pixel(esa, 20, 220)); // the outline goes with the selection
		assertEquals(2, stored(esa).size());
	}

	/**
	 * Saves a green fill event directly, at the rectangle's middle in slide coordinates (screen
	 * location plus the view point). The slide is then reopened from the list, so the fill is
	 * drawn from storage: inside turns green, and outside the rectangle stays white.
	 */
	@Test
	public void storedFillPaintsTheAreaAroundItsPoint() {
		pickTool(esa, "Rectangle");
		drag(esa, 100, 40, 160, 100);
		PointF inside = new PointF(esa.getScreenLocation().x + 130, esa.getScreenLocation().y + 70);
		new EventFillPaint(inside, 0xff00ff00, 2, esa.getCurrentSlide().getId(), esa.fileMeta.getId(), gv.userId, gv).save();
		esa.onBackPressed();
		esa = openSlide(next(esa, SlideListActivity.class), 0);
		assertEquals(0xff00ff00, pixel(esa, 130, 70));
		assertEquals(WHITE, pixel(esa, 95, 70));
	}

	/**
	 * A tap on blank canvas picks white, and a tap inside the rectangle, drawn in the default
	 * black, picks black; both are read from esa.currentColor.
	 */
	@Test
	public void colourPickerTakesTheColourUnderTheFinger() {
		pickTool(esa, "Rectangle");
		drag(esa, 100, 40, 160, 100);
		pickTool(esa, "Color Picker");
		drag(esa, 20, 20, 20, 20);
		assertEquals(WHITE, esa.currentColor);
		drag(esa, 130, 70, 130, 70);
		assertEquals(BLACK, esa.currentColor);
	}

	/**
	 * The eraser's vertical stroke at x = 100 crosses the black line on y = 70, whitening (100,
	 * 70) and leaving (50, 70) black. It is stored as a white draw-line event. Clear wipes the
	 * rest and stores a clear-canvas event.
	 */
	@Test
	public void eraserPaintsWhiteAndClearWipesTheSlide() {
		drag(esa, 20, 70, 200, 70);
		pickTool(esa, "Eraser");
		drag(esa, 100, 20, 100, 120);
		assertEquals(WHITE, pixel(esa, 100, 70));
		assertEquals(BLACK, pixel(esa, 50, 70));
		assertEquals(WHITE, ((EventDrawLine) last()).color);
		esa.findViewById(R.id.wesketch_editslide_toolbar_button_eraser_clear_imagebutton).performClick();
		assertEquals(WHITE, pixel(esa, 50, 70));
		assertTrue(last() instanceof EventClearCanvas);
	}

	/**
	 * Dragging from (200, 200) to (150, 180) moves the view by (-50, -20). The line's point (70,
	 * 70) now shows at (20, 50), and (70, 70) shows (120, 90), which is off the line. Panning
	 * stores no event.
	 */
	@Test
	public void panMovesTheViewWithTheFinger() {
		drag(esa, 20, 20, 120, 120);
		pickTool(esa, "Pan");
		drag(esa, 200, 200, 150, 180);
		assertEquals(BLACK, pixel(esa, 20, 50));
		assertEquals(WHITE, pixel(esa, 70, 70));
		assertEquals(1, stored(esa).size());
	}

	/**
	 * Undo removes both the pixels and the stored event, and redo brings both back. A second redo,
	 * with nothing left to redo, shows the limit message.
	 */
	@Test
	public void undoAndRedoTakeBackAndRestoreTheLastStroke() {
		drag(esa, 20, 20, 120, 120);
		esa.findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton).performClick();
		assertEquals(WHITE, pixel(esa, 70, 70));
		assertEquals(0, stored(esa).size());
		esa.findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton).performClick();
		assertEquals(BLACK, pixel(esa, 70, 70));
		assertEquals(1, stored(esa).size());
		esa.findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton).performClick();
		assertNotNull(find(dialogView(), "Limit reached! You can't redo!"));
	}

	/**
	 * Previous is invisible on the first slide and visible after it, and the drawing on slide 1
	 * must not show on slide 2. On slide 2 of 2, next stays shown, and pressing it adds a third
	 * slide.
	 */
	@Test
	public void arrowsGoToTheNextAndPreviousSlideAndNextOnTheLastAddsOne() {
		TextView position = esa.findViewById(R.id.wecollabrify_apps_titlebar_wesketch_slide_number_textview);
		View previous = esa.findViewById(R.id.wecollabrify_apps_titlebar_previous_slide_button);
		View next = esa.findViewById(R.id.wecollabrify_apps_titlebar_next_slide_button);
		// the title bar stays one button high with the slide number on one line and the arrow shown
		assertEquals(esa.findViewById(R.id.wecollabrify_apps_titlebar_back_button).getHeight(),
				esa.findViewById(R.id.wecollabrify_apps_titlebar_root_ll).getHeight());
		assertEquals(1, position.getLineCount());
		assertTrue(next.getWidth() > 0);
		assertEquals("Slide 1 of 2", position.getText().toString());
		assertEquals(View.INVISIBLE, previous.getVisibility());
		drag(esa, 20, 20, 120, 120);
		next.performClick();
		assertEquals("Slide 2 of 2", position.getText().toString());
		assertEquals(View.VISIBLE, previous.getVisibility());
		assertEquals(WHITE, pixel(esa, 70, 70));
		previous.performClick();
		assertEquals("Slide 1 of 2", position.getText().toString());
		assertEquals(BLACK, pixel(esa, 70, 70));
		next.performClick();
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		assertEquals("Slide 3 of 3", position.getText().toString());
	}

	/**
	 * The drawing is made on slide 2, which is list row 1. The thumbnail is read at a quarter of
	 * each slide coordinate, the screen location plus (70, 70), where the stroke must show black.
	 */
	@Test
	public void backShowsTheDrawingInTheListsThumbnail() {
		esa.findViewById(R.id.wecollabrify_apps_titlebar_next_slide_button).performClick();
		drag(esa, 20, 20, 120, 120);
		int x = esa.getScreenLocation().x + 70, y = esa.getScreenLocation().y + 70;
		esa.onBackPressed();
		ListView slides = next(esa, SlideListActivity.class).findViewById(R.id.wesketch_activity_slide_listview);
		View row = slides.getAdapter().getView(1, null, slides);
		assertEquals(BLACK, pixel(row.findViewById(R.id.wesketch_slide_list_item_slide_imageview), x / 4, y / 4));
	}

	/**
	 * Leaving through the slide list and then the launcher keeps the sketchbook. Reopening it from
	 * the launcher's only row shows black at (130, 90) inside the rectangle and at (70, 70) on the
	 * stroke, with both events stored.
	 */
	@Test
	public void savedToMyDeskAndReopenedItShowsTheSameDrawing() throws Exception {
		pickTool(esa, "Rectangle");
		drag(esa, 100, 40, 160, 100);
		pickTool(esa, "Paintbrush");
		drag(esa, 20, 20, 120, 120);
		esa.onBackPressed();
		SlideListActivity list = next(esa, SlideListActivity.class);
		list.onBackPressed();
		waitFor(list::isFinishing);
		MiniFileLauncherActivity launcher = next(list, MiniFileLauncherActivity.class);
		ListView files = launcher.findViewById(R.id.home_list);
		waitFor(() -> files.getAdapter().getCount() == 1);
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, files.getAdapter().getItemId(0));
		waitFor(launcher::isFinishing);
		esa = openSlide(next(launcher, SlideListActivity.class), 0);
		assertEquals(BLACK, pixel(esa, 130, 90));
		assertEquals(BLACK, pixel(esa, 70, 70));
		assertEquals(2, stored(esa).size());
	}
}
