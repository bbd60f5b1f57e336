/*
 * Eyedropper tool: each touch down, move and release reads the current slide's pixel color under
 * the finger and makes it the activity's current color. It draws no preview and build produces no
 * event, so clear reports nothing cleared.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

public class ColorPickerBuilder extends SketchEventBuilder {

	public ColorPickerBuilder(Globals gv_, EditSlideActivity esa_) {
		super(gv_, esa_);
	}

	// ------------------- TOOL CALLBACKS -------------------

	@Override
	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {

	}

	// ------------------- TOOL FEEDBACK EVENTS -------------------

	@Override
	public void touchDown(PointF point) {
		setColor((int) point.x, (int) point.y);
	}

	@Override
	public void touchMove(ArrayList<PointF> touchHistory) {
		// Only the newest history point is sampled, so the color tracks where the finger is now.
		setColor((int) touchHistory.get(touchHistory.size()-1).x, (int) touchHistory.get(touchHistory.size() - 1).y);
	}

	@Override
	public void touchUp(PointF point) {
		setColor((int) point.x, (int) point.y);
	}

	@Override
	public boolean clear() {
		return false;
	}

	// ------------------- TOOL BUILDER METHODS -------------------

	@Override
	public SketchEvent build() {
		// Returns null because picking a color creates no sketch event.
		return null;
	}

	// ------------------- CANVAS ------------------------------

	public void setColor(int x, int y) {
		// Fractions of the touch point are dropped before sampling; the field and setColor both
		// receive the sampled value.
		esa.currentColor = esa.getCurrentSlide().getPixelColor(x, y);
		esa.setColor(esa.currentColor);
	}

}
