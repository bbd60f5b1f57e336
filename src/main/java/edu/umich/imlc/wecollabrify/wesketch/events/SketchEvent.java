package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.ClearEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawEllipseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawPathEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawRectangleEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawTextEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.FillPaintEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.MoveSelectionEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

/**
 * One drawing step on a slide. The event pointer places it in the slide's event sequence; the
 * bounding rect is the part of the canvas that it changes.
 */
public abstract class SketchEvent {

	public int eventPointer;
	public String slideId;
	public String sketchbookId;
	public String userId;
	/**
	 * Stays empty until a subclass sets it in its constructor.
	 */
	public Rect boundingRect = new Rect();

	/**
	 * Draws the event into bmp through canvas, which is already bound to bmp. The shared brush
	 * keeps the settings of the event drawn before, so each event resets it. spareBitmap is a
	 * 1600 by 1600 scratch bitmap.
	 */
	public abstract void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context context);

	/**
	 * Stores the event row, then the slide's event count.
	 */
	public abstract void save();

	public abstract WeSketchEventType_PB getEventType();

	public abstract WeSketchEventTransport_PB toProtoEventPacket();

	/**
	 * A copy of this event for another slide.
	 */
	public abstract SketchEvent newInstance(String newSlideId);

	public void delete(Globals gv) {
		// Rows are keyed by sketchbook, slide and event pointer, so this removes whichever event
		// holds this pointer.
		gv.myDB().deleteEventFromSlide(sketchbookId, slideId, eventPointer);
	}

	/**
	 * Rebuilds the event that a packet carries; the sender's id in the packet becomes its user id.
	 * Image events carry no packet, so a DRAW_IMAGE packet is refused like any unknown type.
	 */
	public static SketchEvent toSketchEvent(WeSketchEventTransport_PB ev, String sketchbookId, Globals gv)
			throws InvalidProtocolBufferException {
		// The user id comes from the packet, not from the local user.
		String userId = ev.getUserID();
		switch (ev.getEventType()) {
		case DRAW_PATH:
			// parseFrom throws InvalidProtocolBufferException when the payload does not parse, and
			// that reaches the caller just as the default case does.
			return new EventDrawLine(sketchbookId, userId, DrawPathEvent_PB.parseFrom(ev.getPayload()), gv);
		case CLEAR:
			return new EventClearCanvas(sketchbookId, userId, ClearEvent_PB.parseFrom(ev.getPayload()), gv);
		case DRAW_ELLIPSE:
			return new EventDrawCircle(sketchbookId, userId, DrawEllipseEvent_PB.parseFrom(ev.getPayload()), gv);
		case DRAW_RECT:
			return new EventDrawRect(sketchbookId, userId, DrawRectangleEvent_PB.parseFrom(ev.getPayload()), gv);
		case DRAW_TEXT:
			return new EventDrawText(sketchbookId, userId, DrawTextEvent_PB.parseFrom(ev.getPayload()), gv);
		case MOVE_SELECTION:
			return new EventMoveSelection(sketchbookId, userId, MoveSelectionEvent_PB.parseFrom(ev.getPayload()), gv);
		case FILL_PAINT:
			return new EventFillPaint(sketchbookId, userId, FillPaintEvent_PB.parseFrom(ev.getPayload()), gv);
		default:
			// Any type without a case here is refused. A new event type needs a case, or peers
			// reject its packets.
			throw new InvalidProtocolBufferException("Not a sketch event: " + ev.getEventType());
		}
	}
}
