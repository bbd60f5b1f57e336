/*
 * Two-phase select-and-move tool. A gesture starting on empty space drags out a rectangular
 * selection; a later gesture starting inside that selection drags a copy of its pixels, and
 * releasing builds an EventMoveSelection from the source and destination rectangles. touchDown
 * picks the phase through drawingSelection and draggingSelection, touchMove updates selection or
 * dest and grows boundingRect, and touchUp clears both flags. selection survives between gestures;
 * build empties it, so the next touch starts a fresh selection.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.events.EventMoveSelection;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

public class MoveSelectionBuilder extends SketchEventBuilder {

	/** Moving selection */
	private boolean draggingSelection = false;
	/**
	 * True while a selection rectangle is being dragged out.
	 */
	private boolean drawingSelection = false;
	/**
	 * Non-empty between gestures once a selection is finished; that decides what the next
	 * touchDown does.
	 */
	private Rect selection = new Rect(); // Area being selected or moved
	private Rect dest = new Rect(); // Where the selection is being dragged to


	// Canvas
	public Paint brush = new Paint(); // Used to draw the selection

	public MoveSelectionBuilder(Globals gv_, EditSlideActivity esa_) {
		super(gv_, esa_);}

	// ------------------- TOOL CALLBACKS -------------------

	@Override
	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {
		// The outline runs from the touch-down point to the last point rather than using
		// selection, dashed 5 on, 5 off; it stays visible after release because touchUp leaves
		// those points in place.
		if (selection != null && !selection.isEmpty() && !draggingSelection) { // Creating a selection
			brush.reset();
			brush.setStrokeWidth(2);
			brush.setColor(Color.BLACK);
			brush.setStyle(Paint.Style.STROKE);
			DashPathEffect dashPath = new DashPathEffect(new float[]{5, 5}, 1);
			brush.setPathEffect(dashPath);
			c.drawRect(touchDown.x, touchDown.y, lastX, lastY, brush);
		}
		else if (draggingSelection) {
			// Blank out the original area
			brush.reset();
			// Reset restores the fill style, so the source area is painted solid white before the
			// copy is drawn.
			brush.setColor(Color.WHITE);
			c.drawRect(selection, brush);
			brush.reset();

			// Draw selection at its destination
			c.drawBitmap(copyOfOnScreenBitmap, selection, dest, brush);
			brush.setStrokeWidth(2);
			brush.setColor(Color.BLACK);
			brush.setStyle(Paint.Style.STROKE);

			DashPathEffect dashPath = new DashPathEffect(new float[]{5, 5}, 1);
			brush.setPathEffect(dashPath);
			c.drawRect(dest, brush);
		}

	}

	// ------------------- TOOL FEEDBACK EVENTS -------------------

	@Override
	public void touchDown(PointF point) {
		// With a selection present, a touch outside it starts over and a touch inside starts
		// dragging it.
		if (!selection.isEmpty()) {
			// Outside current selection
			if (!selection.contains((int) point.x, (int) point.y)) {
				// Begin new selection
				selection.setEmpty();
				drawingSelection = true;

			// Inside current selection
			} else {
				// Begin dragging selection
				drawingSelection = false;
				draggingSelection = true;
				// dest starts equal to the selection so the first frame shows it unmoved.
				dest.set(selection);
			}
		}
		// First time selecting
		else {
			drawingSelection = true;
			// Inverted so the first min/max in touchMove replaces every side.
			boundingRect.set(Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT, 0, 0);
		}

		// Update touch location
		touchDown.x = point.x;
		touchDown.y = point.y;
		// Seeds the previous point used by the outline and the drag offset.
		lastX = point.x;
		lastY = point.y;

	}

	@Override
	public void touchMove(ArrayList<PointF> touchHistory) {

		// While selecting - last event only
		int historySize = touchHistory.size();
		float x = touchHistory.get(historySize-1).x;
		float y = touchHistory.get(historySize-1).y;

		// Widens the dirty area by 5 beyond the selection on every side.
		int padding = 5; // padding around selection
		if (drawingSelection) {
			selection.set((int) Math.min(touchDown.x, x),
						  (int) Math.min(touchDown.y, y),
						  (int) Math.max(touchDown.x, x),
						  (int) Math.max(touchDown.y, y));
			boundingRect.set(
					Math.min(selection.left - padding, boundingRect.left),
					Math.min(selection.top - padding, boundingRect.top),
					Math.max(selection.right + padding, boundingRect.right),
					Math.max(selection.bottom + padding, boundingRect.bottom)
			);
		}

		// While dragging around
		else if (draggingSelection) {
			// Keeps the finger's grab offset inside the selection, using lastX/lastY, which still
			// hold the previous point until the end of this method: touch-down (50,50), selection
			// left 40 and top 30, last point (80,90) gives destLeft 70, destTop 70.
			int destLeft = (int) (lastX - (touchDown.x - selection.left));
			int destTop = (int) (lastY - (touchDown.y - selection.top));
			dest.set(destLeft, destTop, destLeft + selection.width(), destTop + selection.height());
			// Covers both the source and the destination plus everything earlier, since the source
			// is blanked and the copy moves.
			boundingRect.set(
					Math.min(Math.min(selection.left, dest.left), boundingRect.left),
					Math.min(Math.min(selection.top, dest.top), boundingRect.top),
					Math.max(Math.max(selection.right, dest.right), boundingRect.right),
					Math.max(Math.max(selection.bottom, dest.bottom), boundingRect.bottom)
			);
		}

		lastX = x;
		lastY = y;
	}

	@Override
	public void touchUp(PointF point) {
		// Leaving a selection
		if (draggingSelection) {

			// Create dest
			dest.set(
					(int) (lastX - (touchDown.x - selection.left)),
					(int) (lastY - (touchDown.y - selection.top)),
					(int) (lastX - (touchDown.x - selection.left) + selection.width()),
					(int) (lastY - (touchDown.y - selection.top) + selection.height())
			);

			// dest has just been set from the last move point; build reads selection and dest,
			// then empties selection.
			this.build(); // builds the move event and updates the screen

		}
		// New selection
		else {
			// Selection rectangle spanned by the finger's movement
			selection.set(
					(int) Math.min(touchDown.x, point.x),
					(int) Math.min(touchDown.y, point.y),
					(int) Math.max(touchDown.x, point.x),
					(int) Math.max(touchDown.y, point.y)
			);
		}

		// Clearing both flags leaves the next touchDown to choose its phase from selection alone.
		drawingSelection = false;
		draggingSelection = false;
		lastX = point.x;
		lastY = point.y;
	}

	@Override
	public boolean clear() {
		// Reports true only when there was a selection to drop.
		if(this.selection != null && !this.selection.isEmpty()) {
			selection.setEmpty();
			return true;
		}
		return false;
	}

	// ------------------- TOOL BUILDER METHODS -------------------

	@Override
	public SketchEvent build() {
		// build event, send if online mode, and updateScreen
		EventMoveSelection moveSelection
				= new EventMoveSelection(
						new Rect(selection),
						new Rect(dest),
						-1, // userEventNum
						esa.getCurrentSlide().getId(), // slideId
						esa.fileMeta.getId(), // fileMetaId
						gv.userId,
						gv
		);
		// In a session the event is only sent; offline it is added, saved and the screen
		// refreshed.
		if (esa.inSession()) {
			esa.sendEvent(moveSelection.toProtoEventPacket().toByteArray());
		} else {
			esa.getCurrentSlide().addEvent(moveSelection, true);
			moveSelection.save();
			esa.updateScreen(false);
		}
		// Emptied so the next touch takes the first-time branch of touchDown.
		selection.setEmpty();

		return moveSelection;
	}
}
