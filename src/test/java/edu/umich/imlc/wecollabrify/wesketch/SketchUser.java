package edu.umich.imlc.wecollabrify.wesketch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.*;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

/** What a user does on WeSketch's screens, for the WeSketch tests. */
final class SketchUser {
	/** A new sketchbook stored as the launcher's Create stores it, opened, with slides added. */
	static SlideListActivity newSketchbook(Globals gv, String name, int slides) {
		// The id is a fresh random UUID, so every call makes its own sketchbook and calls never
		// clash.
		InternalFileMetaData meta = new InternalFileMetaData(UUID.randomUUID().toString(), name, "WeSketch", false);
		gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.WeSketch, gv));
		Intent open = new Intent(gv, SlideListActivity.class).putExtra("id", meta.getId()).putExtra("firstTime", true);
		// setup() takes the activity through create, start and resume, so the list is on screen
		// before any add click.
		SlideListActivity list = Robolectric.buildActivity(SlideListActivity.class, open).setup().get();
		for (int i = 0; i < slides; i++) {
			// Each click appends one slide. With slides at zero the list is returned empty.
			list.findViewById(R.id.wesketch_activity_slidelist_addslide_button).performClick();
		}
		return list;
	}

	/**
	 * The clicked row comes fresh from the adapter, and its position doubles as the row id.
	 * Returns the editor the click started.
	 */
	static EditSlideActivity openSlide(SlideListActivity list, int position) {
		ListView slides = list.findViewById(R.id.wesketch_activity_slide_listview);
		slides.performItemClick(slides.getAdapter().getView(position, null, slides), position, position);
		return next(list, EditSlideActivity.class);
	}

	/** Builds the activity that the given one started last, which must be of the type. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This takes the intent out of the shadow's queue. A second next for the same start gets
		// null and fails with a NullPointerException, not an assertion.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static void touch(EditSlideActivity esa, int action, float x, float y) {
		// Down and event time are both 0. The event is recycled right after dispatch, so views
		// must not keep it.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		esa.findViewById(R.id.wesketch_activity_editslide_esvc).dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Coordinates are local to the canvas view. The one midpoint move means a drag from (20, 20)
	 * to (120, 120) also passes (70, 70).
	 */
	static void drag(EditSlideActivity esa, float x0, float y0, float x1, float y1) {
		touch(esa, MotionEvent.ACTION_DOWN, x0, y0);
		touch(esa, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(esa, MotionEvent.ACTION_MOVE, x1, y1);
		touch(esa, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Picks a tool from the tool menu by its title. */
	static void pickTool(EditSlideActivity esa, String title) {
		esa.findViewById(R.id.wesketch_editslide_toolbar_tool_imagebutton).performClick();
		click(popup(), title);
	}

	/** Clicks the item at the index of the popup menu in front. */
	static void pickItem(int index) {
		((ViewGroup) ((ViewGroup) popup()).getChildAt(0)).getChildAt(index).performClick();
	}

	static View popup() {
		// Throws a NullPointerException if no popup window has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Clicks the button of the dialog in front that shows the text. */
	static void clickInDialog(String text) {
		click(dialogView(), text);
		// Runs the work the click posted, such as dismissing the dialog or starting an activity,
		// before the caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	static void click(View root, String text) {
		// find returns null for text that is not shown, and that fails here. Labels are often not
		// clickable themselves, so the click goes to the nearest clickable ancestor.
		View found = find(root, text);
		while (!found.isClickable()) {
			found = (View) found.getParent();
		}
		found.performClick();
	}

	/** The view under the root that shows the text; null if none does. */
	static View find(View root, String text) {
		for (TextView view : all(root, TextView.class)) {
			// contentEquals compares styled text by its characters. The match is exact and
			// case-sensitive.
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		return null;
	}

	/** The views of the type under the root, in tree order. */
	static <T extends View> ArrayList<T> all(View view, Class<T> type) {
		// Depth first, with the root ahead of its children.
		ArrayList<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** The events stored for the slide shown, oldest first. */
	static List<SketchEvent> stored(EditSlideActivity esa) {
		Globals gv = (Globals) esa.getApplication();
		// Copied into a list so callers can take events by index.
		return new ArrayList<>(gv.myDB().getSlideEvents(esa.getCurrentSlide().getId(), esa.fileMeta.getId(), gv).values());
	}

	/** What the slide's view shows on screen. */
	static Bitmap screen(EditSlideActivity esa) {
		View view = esa.findViewById(R.id.wesketch_activity_editslide_esvc);
		// The view must already be laid out. A width or height of 0 makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	static int pixel(EditSlideActivity esa, int x, int y) {
		return screen(esa).getPixel(x, y);
	}

	/** The colour an image view shows at a point of its bitmap. */
	static int pixel(View image, int x, int y) {
		// The view must be an ImageView holding a BitmapDrawable. x and y count bitmap pixels, not
		// view pixels.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(x, y);
	}
}
