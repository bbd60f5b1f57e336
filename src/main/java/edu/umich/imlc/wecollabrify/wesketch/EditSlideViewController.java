package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import java.util.ArrayList;

/**
 * Surface view for editing one slide. Touches are shifted from screen pixels into virtual canvas
 * coordinates and handed to the build event of the selected tool in the parent activity.
 */
public class EditSlideViewController extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder mSurfaceHolder;
	private EditSlideActivity parent; // Allows backpointer calls for
										// updating/broadcasting
	public boolean canvasIsInitialized = false; // Prevents touch events during
										// initialization.
	public Paint brush = new Paint();
	public boolean waitingToAddImage = false;

	private Point screenLocation = new Point(); // Well ...
											// not actually "physical" screen
											// location

	public EditSlideViewController(Context context) { // This is called from
														// Java code
		super(context);
	}

	/**
	 * Must be called before the surface is created: it sets the parent and registers the surface
	 * callbacks, and surfaceCreated, touch handling and drawing all go through the parent.
	 */
	public void init(Context context_, EditSlideActivity esa_, Globals gv_) {

		parent = esa_;

		// Prep canvas surface
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public EditSlideViewController(Context context, AttributeSet attrs) { // This
																			// is
																			// called
																			// from
																			// XML
		super(context, attrs);
	}

	public void setScreenLocation(int x, int y) {
		screenLocation.set(x, y);
	}

	public Point getScreenLocation() {
		return screenLocation;
	}

	// Touch events, translate coordinates over to sketchevents and call
	// appropriate buildevent methods
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are ignored until surfaceCreated has set the pan location and drawn the slide,
		// but true is still returned so the gesture stays with this view.
		if (canvasIsInitialized) {

			ArrayList<PointF> historicalTouches;
			PointF p = new PointF();
			int numHistoricalTouches;

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				// screenLocation is 2D location of upper left corner of current
				// screen
				// on virtual canvas
				p.set(event.getX(), event.getY());
				translateToVirtual(p);

				// The builder is looked up by the id of the selected tool on every event, so
				// changing tools in the middle of a stroke sends the rest of it to a different
				// builder.
				parent.buildEvents.get(parent.selectedTool.getId()).touchDown(
						p);
				drawBuildEventToScreen();

				break;

			case MotionEvent.ACTION_UP:

				p.set(event.getX(), event.getY());
				translateToVirtual(p);

				parent.buildEvents.get(parent.selectedTool.getId()).touchUp(p);
				break;

			case MotionEvent.ACTION_MOVE:

				// Move events batch several samples. The historical points come first, oldest to
				// newest, and the current point comes last, so the stroke keeps its order.
				historicalTouches = new ArrayList<PointF>();

				numHistoricalTouches = event.getHistorySize();
				for (int i = 0; i < numHistoricalTouches; i++) {
					// A new PointF for each sample, because the list keeps references and reusing
					// one object would leave every entry at the last position.
					p = new PointF(event.getHistoricalX(i),
							event.getHistoricalY(i));
					translateToVirtual(p);
					historicalTouches.add(p);
				}

				p = new PointF(event.getX(), event.getY());
				translateToVirtual(p);
				historicalTouches.add(p);

				// A move event may carry several batched points; pass the
				// historical ones followed by the current one

				parent.buildEvents.get(parent.selectedTool.getId()).touchMove(
						historicalTouches);
				drawBuildEventToScreen();

				break;
			default:
				break;

			}
		}
		return true;
	}

	/**
	 * Changes p in place and also returns it. screenLocation is the top left corner of the visible
	 * area on the virtual canvas, so with the pan at (400,200) a touch at (10,20) maps to
	 * (410,220).
	 */
	public PointF translateToVirtual(PointF p) {
		p.set(p.x + screenLocation.x, p.y + screenLocation.y);
		return p;
	}

	/**
	 * updateAll copies the whole visible area. Otherwise only the part of the slide's dirty
	 * rectangle that is on screen is redrawn.
	 */
	public void updateScreen(boolean updateAll) {
		if (updateAll)
			parent.getCurrentSlide().drawEntireSurface(mSurfaceHolder,
					screenLocation.x, screenLocation.y);
		else
			parent.getCurrentSlide().draw(mSurfaceHolder, screenLocation.x,
					screenLocation.y);

	}

	// Draws a buildEvent's current state
	public void drawBuildEventToScreen() {
		parent.getCurrentSlide().draw(mSurfaceHolder,
				parent.buildEvents.get(parent.selectedTool.getId()),
				screenLocation.x, screenLocation.y);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Currently does nothing-- screen does not resize during usage of app.
	}

	public void onDestroyView() {
		parent.getCurrentSlide().saveSlideThumbnail();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Set physical screen width/height for sketchevent drawing
		Slide.PHYSICAL_CANVAS_WIDTH = mSurfaceHolder.getSurfaceFrame().width();
		// These static sizes are shared by every Slide and must be set before the pan location and
		// any screen rectangle are computed.
		Slide.PHYSICAL_CANVAS_HEIGHT = mSurfaceHolder.getSurfaceFrame().height();

		// Force starting pan location to the center of the virtual canvas
		int initialX = Slide.VIRTUAL_CANVAS_WIDTH / 2
				- Slide.PHYSICAL_CANVAS_WIDTH / 2;
		// Centres the view: with a 1600 wide canvas and a 1080 wide surface, x = 800 - 540 = 260.
		// The value goes negative if the surface is larger than the canvas.
		int initialY = Slide.VIRTUAL_CANVAS_HEIGHT / 2
				- Slide.PHYSICAL_CANVAS_HEIGHT / 2;
		setScreenLocation(initialX, initialY);
		
		parent.updatePanScreenLocation(screenLocation);

		// Draw the current slide straight to the surface
		updateScreen(true);

		// Touches can be initiated
		canvasIsInitialized = true;

		// If the image is waiting to be added, update the surface again.
		if (waitingToAddImage) {
			// An image that was queued before the surface existed is drawn only now, once the
			// surface and the pan location are ready.
			drawBuildEventToScreen();
			waitingToAddImage = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
