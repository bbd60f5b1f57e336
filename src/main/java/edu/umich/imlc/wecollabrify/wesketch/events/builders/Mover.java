/*
 * Keeps a point that follows finger drags: onTouchDown records where the finger starts, and each
 * onTouchMove shifts location by how far the newest history point moved from the last seen touch,
 * clamps it to the virtual canvas and remembers that point. Releasing does nothing.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.PointF;

import edu.umich.imlc.wecollabrify.wesketch.Slide;

import java.util.ArrayList;

/**
 * Simple panning/ moving object
 */
public class Mover {

	private PointF location;
	private PointF lastTouch = new PointF();

	public Mover(float initialX, float initialY) {
		location = new PointF(initialX, initialY);
	}

	// ------------------- GETTERS -------------------

	public PointF getLocation() {
		// Returns the live field, so callers see later moves and can change it.
		return this.location;
	}

	// ------------------- TOUCH CALLBACKS -------------------

	public void onTouchDown(PointF p) {
		lastTouch.set(p.x, p.y);
	}

	public void onTouchMove(ArrayList<PointF> locationHistory) {
		int historySize = locationHistory.size();
		// Only the newest point counts; an empty history would throw.
		float x = locationHistory.get(historySize-1).x;
		float y = locationHistory.get(historySize-1).y;

		// Delta
		float dx = x - lastTouch.x;
		// Last touch (100,100), newest (130,90), location (10,10) gives (40,0) after the shift.
		float dy = y - lastTouch.y;

		// Shift location
		location.set(location.x + dx, location.y + dy);
		// Clamps to [0, VIRTUAL_CANVAS_WIDTH] x [0, VIRTUAL_CANVAS_HEIGHT] after shifting.
		location.set(
				Math.min(Math.max(0, location.x), Slide.VIRTUAL_CANVAS_WIDTH),
				Math.min(Math.max(0, location.y), Slide.VIRTUAL_CANVAS_HEIGHT)
		);

		// Update
		lastTouch.set(x, y);
	}

	public void onTouchUp(float x, float y) {
	}

}
