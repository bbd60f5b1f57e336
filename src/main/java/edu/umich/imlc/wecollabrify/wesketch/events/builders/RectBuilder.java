/*
 * Builds a rectangle drawing from one drag. touchDown records the start corner and resets the
 * bounding area to an inverted rectangle. touchMove spans rect between that corner and the newest
 * touch point, and touchUp fixes the final corner, calls build and empties rect. While a drag is
 * under way, draw paints rect in the current colour as a preview. build either sends the event to
 * the session or adds, saves and repaints it on the current slide.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawRect;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

public class RectBuilder extends SketchEventBuilder {

	/**
	 * Set by touchDown and cleared by touchUp; touchMove only reshapes rect while it is set.
	 */
	private boolean drawingRect = false;
	private Rect rect;
	public Paint brush;

	public RectBuilder(Globals gv_, EditSlideActivity esa_) {
		super(gv_, esa_);
		this.rect = new Rect();
		this.brush = new Paint();

	}

	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX,
			int translateY) {
		// rect is empty after touchUp, so nothing is drawn between drags.
		if (rect != null && !rect.isEmpty()) {
			// draw rectangle on given canvas
			brush.reset();
			brush.setColor(esa.currentColor);
			// reset leaves the default fill style, so the rectangle is drawn filled.
			brush.setStrokeWidth(0);
			c.drawRect(rect, brush);
		}
	}

	public void touchDown(PointF point) {
		drawingRect = true;
		touchDown.x = point.x;
		touchDown.y = point.y;
		// Left and top start at the canvas size and right and bottom start at zero, so the first
		// min/max in touchMove or touchUp replaces them with rect's edges.
		boundingRect.set(Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT, 0, 0);
	}

	public void touchMove(ArrayList<PointF> touchHistory) {
		
		int historySize = touchHistory.size();

		float x = touchHistory.get(historySize - 1).x;
		float y = touchHistory.get(historySize - 1).y;

		if (drawingRect) {
			// Min and max order the corners, so dragging up or left still gives left ≤ right. For
			// example, down at (80,40) and touch at (20,90) gives (20,40,80,90). The casts
			// truncate toward zero.
			rect.set((int) Math.min(touchDown.x, x),
					(int) Math.min(touchDown.y, y),
					(int) Math.max(touchDown.x, x),
					(int) Math.max(touchDown.y, y));
		}

		// Grows boundingRect to cover every rect shown during the drag, not only the last one.
		boundingRect.set(
					Math.min(rect.left, boundingRect.left),
					Math.min(rect.top, boundingRect.top), Math.max(
							rect.right, boundingRect.right),
					Math.max(rect.bottom, boundingRect.bottom)
					);
	}

	public void touchUp(PointF point) {
		rect.set((int)Math.min(touchDown.x, point.x),
				(int)Math.min(touchDown.y, point.y),
				(int)Math.max(touchDown.x, point.x),
				(int)Math.max(touchDown.y, point.y));
		boundingRect.set(Math.min(rect.left, boundingRect.left), Math
				.min(rect.top, boundingRect.top), Math.max(rect.right,
				boundingRect.right), Math.max(rect.bottom, boundingRect.bottom));

		// Must run before setEmpty, since build copies rect.
		build();
		rect.setEmpty();
		drawingRect = false;
	}

	public boolean clear() {
		return false;
	}

	public SketchEvent build() {
		// Copied because touchUp empties rect right after build returns.
		Rect rectFin = new Rect(rect);

		EventDrawRect drawRect = new EventDrawRect(esa.currentColor, rectFin,
				-1, esa.getCurrentSlide().getId(),
				esa.fileMeta.getId(), gv.userId, gv);

		if (esa.inSession()) {
			// packet to be shared
			esa.sendEvent(drawRect.toProtoEventPacket().toByteArray());
		} else {
			// normal save and make events
			esa.getCurrentSlide().addEvent(drawRect, true);
			drawRect.save();
			esa.updateScreen(false);
		}
		return drawRect;
	}

}
