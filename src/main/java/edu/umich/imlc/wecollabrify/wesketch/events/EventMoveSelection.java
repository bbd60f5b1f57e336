/*
 * Replays a cut and paste of a rectangle of pixels and carries it to the database and over the
 * network. draw copies the source pixels into the scratch bitmap first, paints the source white
 * and then pastes from the scratch copy, so a destination overlapping the source still receives
 * the original pixels. The bounds cover both rectangles, since both change.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.MoveSelectionEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

/**
 * Cuts the pixels of sourceRect and pastes them into destRect, leaving the source white.
 */
public class EventMoveSelection extends SketchEvent {

	public final static String type = "MoveSelection";
	public Rect sourceRect;
	public Rect destRect;

	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.MOVE_SELECTION;

	private Globals gv;

	public EventMoveSelection(Rect sourceRect_, Rect destRect_, int eventPointer_, String slideId_,
			String sketchbookId_, String userId_, Globals gv_) {
		sourceRect = sourceRect_;
		destRect = destRect_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		updateBoundingRect();
	}

	public EventMoveSelection(String sketchbookId_, String userId_, MoveSelectionEvent_PB event_PB, Globals gv_) {
		// Each rect is rebuilt from its top left and bottom right points, the two corners
		// toProtoEventPacket sends.
		this(new Rect(event_PB.getSourceTopLeft().getX(), event_PB.getSourceTopLeft().getY(),
						event_PB.getSourceBottomRight().getX(), event_PB.getSourceBottomRight().getY()),
				new Rect(event_PB.getDestTopLeft().getX(), event_PB.getDestTopLeft().getY(),
						event_PB.getDestBottomRight().getX(), event_PB.getDestBottomRight().getY()),
				event_PB.getBaseEvent().getEventPointer(), event_PB.getBaseEvent().getSlideID(),
				sketchbookId_, userId_, gv_);
	}

	/**
	 * Both rects, padded by the 5 px the builder leaves around its dashed selection outline.
	 */
	private void updateBoundingRect() {
		int padding = 5;
		boundingRect = new Rect(sourceRect);
		// Example: source (10, 10, 50, 50) and dest (100, 20, 140, 60) unite to (10, 10, 140, 60)
		// and pad out to (5, 5, 145, 65).
		boundingRect.union(destRect);
		boundingRect.inset(-padding, -padding);
	}

	public EventMoveSelection newInstance(String newSlideId) {
		// New Rects keep the copy from sharing the mutable rects with this event.
		return new EventMoveSelection(new Rect(sourceRect), new Rect(destRect), eventPointer, newSlideId,
				sketchbookId, userId, gv);
	}

	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		// The source pixels are copied aside first, because the white fill below overwrites them
		// before they are pasted.
		new Canvas(spareBitmap).drawBitmap(bmp, sourceRect, sourceRect, null);

		// Resetting drops any stroke style left from another event, so the white covers the whole
		// source rect as a fill.
		brush.reset();
		brush.setColor(Color.WHITE);
		canvas.drawRect(sourceRect, brush);

		brush.reset();
		// Reading from spareBitmap, not bmp, is what keeps the white fill out of the paste; when
		// destRect differs in size from sourceRect the copied pixels are scaled to fit it.
		canvas.drawBitmap(spareBitmap, sourceRect, destRect, brush);
	}

	public void save() {
		gv.myDB().updateEventMoveSelection(sketchbookId, this);
		gv.myDB().updateNumSlideEvents(sketchbookId, slideId, eventPointer);
	}

	@Override
	public WeSketchEventType_PB getEventType() {
		return event_type;
	}

	private static Point_PB.Builder point(int x, int y) {
		// Returns the builder unbuilt; the corner setters of the move builder take builders.
		return Point_PB.newBuilder().setX(x).setY(y);
	}

	@Override
	public WeSketchEventTransport_PB toProtoEventPacket() {

		WeSketchEventTransport_PB.Builder event = WeSketchEventTransport_PB.newBuilder();

		WeSketchBaseEvent_PB.Builder baseEvent = WeSketchBaseEvent_PB.newBuilder();
		baseEvent.setSlideID(slideId);
		baseEvent.setEventPointer(eventPointer);

		MoveSelectionEvent_PB.Builder moveBuilder = MoveSelectionEvent_PB.newBuilder();
		moveBuilder.setBaseEvent(baseEvent);
		// The four corners mirror what the protobuf constructor reads, so a packet round trip
		// gives back the same two rects.
		moveBuilder.setSourceTopLeft(point(sourceRect.left, sourceRect.top));
		moveBuilder.setSourceBottomRight(point(sourceRect.right, sourceRect.bottom));
		moveBuilder.setDestTopLeft(point(destRect.left, destRect.top));
		moveBuilder.setDestBottomRight(point(destRect.right, destRect.bottom));

		event.setUserID(userId);
		event.setEventType(event_type);
		event.setPayload(moveBuilder.build().toByteString());

		return event.build();
	}
}
