package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

/**
 * Panning/ moving the canvas
 */
public class PanCanvasBuilder extends SketchEventBuilder {

	private PointF location;
	private PointF lastTouch = new PointF();

	public PanCanvasBuilder(Globals gv_, EditSlideActivity esa_, int initialX, int initialY) {
		super(gv_, esa_);
		location = new PointF(initialX, initialY);
	}

	// ------------------- TOOL CALLBACKS -------------------

	@Override
	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {
	}

	@Override
	public void touchDown(PointF p) {
		lastTouch.set(p.x, p.y);
	}

	@Override
	public void touchMove(ArrayList<PointF> locationHistory) {

		// Most recent location
		int historySize = locationHistory.size();
		float x = locationHistory.get(historySize-1).x;
		float y = locationHistory.get(historySize-1).y;

		// Delta
		float dx = x - lastTouch.x;
		float dy = y - lastTouch.y;
		float oldX = location.x;
		float oldY = location.y;

		// Shift location
		location.set(location.x - dx, location.y - dy);
		// Keeps the viewport within the 1600-pixel canvas: the origin ranges over 0..1600 minus
		// the visible physical size.
		float locX = Math.min(Math.max(0, location.x), Slide.VIRTUAL_CANVAS_WIDTH - Slide.PHYSICAL_CANVAS_WIDTH);
		float locY = Math.min(Math.max(0, location.y), Slide.VIRTUAL_CANVAS_HEIGHT - Slide.PHYSICAL_CANVAS_HEIGHT);
		location.set(locX, locY);

		// Update: touches are in canvas coordinates, which move with the view, so the finger's
		// canvas position moves by as much as the view does.
		lastTouch.set(x + locX - oldX, y + locY - oldY);

		// Apply the new canvas position
		this.build();
	}

	@Override
	public void touchUp(PointF point) {
		//nothing here
	}

	@Override
	public boolean clear() {
		// No erase for this event
		return false;
	}

	// ------------------- BUILDER METHODS -------------------

	@Override
	public SketchEvent build() {
		esa.updateCanvasPosition(location);
		esa.updateScreen(true);
		return null; // no event is produced
	}

	public void updateLocation(Point location_) {
		// Resyncs with a position set elsewhere so the next drag starts from it.
		location = new PointF(location_.x, location_.y);
	}
}
