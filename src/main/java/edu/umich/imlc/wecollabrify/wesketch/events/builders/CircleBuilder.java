/*
 * Turns a one-finger drag into a circle event whose oval fits the rectangle spanned by the
 * touch-down point and the finger. touchDown records the anchor and resets the dirty area,
 * touchMove reshapes circleRect and grows boundingRect, and draw previews the oval while
 * circleRect is non-empty. touchUp fixes the final rectangle, calls build, then empties circleRect
 * so the preview disappears. build wraps a copy of the rectangle in an EventDrawCircle and either
 * sends it as packet bytes while in a session or adds, saves and redraws it on the current slide.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawCircle;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

public class CircleBuilder extends SketchEventBuilder {

	/** Drawing Circle */
	private boolean drawingCircle = false;
	/**
	 * Empty between gestures, which is what keeps draw from painting a stale preview.
	 */
	private RectF circleRect = new RectF();

	// Canvas
	private Paint brush = new Paint(); // Used to draw the circle in progress

	public CircleBuilder(Globals gv_, EditSlideActivity esa_) {
		super(gv_, esa_);
	}

	// ------------------- TOOL CALLBACKS -------------------

	@Override
	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {
		// Circle in progress
		if (circleRect != null && !circleRect.isEmpty()) {
			brush.reset();
			// After reset the paint has its default fill style, so the preview is a filled oval in
			// the current color.
			brush.setStrokeWidth(0);
			brush.setColor(esa.currentColor);
			c.drawOval(circleRect, brush);
		}
	}

	// ------------------- TOOL FEEDBACK EVENTS -------------------

	@Override
	public void touchDown(PointF point) {
		drawingCircle = true;
		touchDown.x = point.x;
		touchDown.y = point.y;
		// Inverted on purpose (left at the canvas width, right at 0) so the first min/max in
		// touchMove replaces every side with the rectangle's own edge.
		boundingRect.set(Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT, 0, 0);
	}

	@Override
	public void touchMove(ArrayList<PointF> touchHistory) {

		// Most recent move
		int historySize = touchHistory.size();
		// A rectangle depends only on the anchor and the latest point, so earlier history points
		// are ignored; an empty history would throw here.
		float x = touchHistory.get(historySize-1).x;
		float y = touchHistory.get(historySize-1).y;

		if (drawingCircle) {
			// Min/max normalises the corners for any drag direction, and the casts drop fractions:
			// down (100,80), move (40.7,120) gives (40,80,100,120).
			circleRect.set((int) Math.min(touchDown.x, x),
						   (int) Math.min(touchDown.y, y),
						   (int) Math.max(touchDown.x, x),
						   (int) Math.max(touchDown.y, y));
		}
		// Only ever grows, so it stays the union of every preview rectangle and still covers areas
		// the oval has shrunk away from.
		boundingRect.set(Math.min((int) circleRect.left, boundingRect.left),
						 Math.min((int) circleRect.top, boundingRect.top),
						 Math.max((int) circleRect.right, boundingRect.right),
						 Math.max((int) circleRect.bottom, boundingRect.bottom));
	}

	@Override
	public void touchUp(PointF point) {
		// Uses the release point, not the last move, so a lift away from the last reported move
		// still lands where the finger left.
		circleRect.set((int) Math.min(touchDown.x, point.x),
					   (int) Math.min(touchDown.y, point.y),
					   (int) Math.max(touchDown.x, point.x),
					   (int) Math.max(touchDown.y, point.y));

		// Must run before setEmpty, because build reads circleRect.
		this.build();
		circleRect.setEmpty();
		drawingCircle = false;
	}

	@Override
	public boolean clear() {
		return false;
	}

	// ------------------- TOOL BUILDER METHODS -------------------

	@Override
	public SketchEvent build() {
		RectF circleRectFin;
		// Copied because circleRect is emptied and reused as soon as build returns.
		circleRectFin = new RectF(circleRect);
		EventDrawCircle drawCircle =
				new EventDrawCircle(
						esa.currentColor,
						circleRectFin,
						-1, // userEventNum
						esa.getCurrentSlide().getId(), // slideId
						esa.fileMeta.getId(), // fileMetaId
						gv.userId,
						gv
				);
		// In a session the event is only sent here; offline it is added to the slide, saved and
		// the screen refreshed.
		if (esa.inSession()) {
			esa.sendEvent(drawCircle.toProtoEventPacket().toByteArray());
		} else {
			// build event
			esa.getCurrentSlide().addEvent(drawCircle, true);
			drawCircle.save();
			esa.updateScreen(false);
		}
		return drawCircle;
	}
}
