/*
 * Describes a filled axis-aligned rectangle as a sketch event: a colour and an integer Rect plus
 * the ids every event carries. Both constructors, local and protobuf, end by copying the rectangle
 * into boundingRect, and since coordinates are already integers the rectangle survives a send and
 * receive unchanged. draw fills it, save persists it through Globals.myDB(), and newInstance
 * duplicates it onto another slide with its own Rect copy.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawRectangleEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

public class EventDrawRect extends SketchEvent {
	
	public final static String type = "DrawRect";
	public int color;
	public Rect rectangle;
	
	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.DRAW_RECT;
	
	private Globals gv;
	
	public EventDrawRect(int color_, Rect rectangle_, int eventPointer_, String slideId_, String sketchbookId_, String userId_, Globals gv_) {
		color = color_;
		rectangle = rectangle_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		updateBoundingRect();
	}
	
	/**
	 * Reads the corners from a received DrawRectangleEvent_PB; sketchbook and user ids are not in
	 * that payload, so the caller passes them.
	 */
	public EventDrawRect(String sketchbookId_, String userId_, DrawRectangleEvent_PB event_PB, Globals gv_) {
		
		color = event_PB.getColor();
		rectangle = new Rect(
				event_PB.getTopLeft().getX(), 
				event_PB.getTopLeft().getY(),
				event_PB.getBottomRight().getX(),
				event_PB.getBottomRight().getY());
		eventPointer = event_PB.getBaseEvent().getEventPointer();
		slideId = event_PB.getBaseEvent().getSlideID();
		sketchbookId = sketchbookId_;
		userId = userId_;
		
		gv = gv_;
		updateBoundingRect();
	}
	
	private void updateBoundingRect() {
		// A separate Rect, so later edits to rectangle do not move the bounding area or the
		// reverse; it must run after rectangle is set.
		boundingRect = new Rect(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
	}
	
	public EventDrawRect newInstance(String newSlideId) {
		// The Rect is copied so the new event and this one do not share one mutable rectangle.
		return new EventDrawRect(color, new Rect(rectangle), eventPointer, newSlideId, sketchbookId, userId, gv);
	}

	public void draw(Bitmap bmp,Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		// After reset the paint style is FILL, so drawRect paints the interior and the zero stroke
		// width has no effect.
		brush.reset();
		brush.setColor(color);
		brush.setStrokeWidth(0);
		
		canvas.drawRect(rectangle, brush);
	}
	
	public void save() {
		gv.myDB().updateEventDrawRect(sketchbookId, this);
		// Same order as the other events: event row first, then updateNumSlideEvents with this
		// event's pointer.
		gv.myDB().updateNumSlideEvents(sketchbookId, slideId, eventPointer);
	}

	@Override
	public WeSketchEventType_PB getEventType() {
		return event_type;
	}

	@Override
	public WeSketchEventTransport_PB toProtoEventPacket() {
		
		WeSketchEventTransport_PB.Builder event = WeSketchEventTransport_PB.newBuilder();
		
		WeSketchBaseEvent_PB.Builder baseEvent = WeSketchBaseEvent_PB.newBuilder();
		baseEvent.setSlideID(slideId);
		baseEvent.setEventPointer(eventPointer);
		
		DrawRectangleEvent_PB.Builder rectBuilder= DrawRectangleEvent_PB.newBuilder();
		rectBuilder.setBaseEvent(baseEvent);		
		rectBuilder.setColor(color);
		
		Point_PB.Builder topLeft = Point_PB.newBuilder();
		topLeft.setX(rectangle.left);
		topLeft.setY(rectangle.top);
		
		rectBuilder.setTopLeft(topLeft);
		
		Point_PB.Builder bottomRight = Point_PB.newBuilder();
		bottomRight.setX(rectangle.right);
		bottomRight.setY(rectangle.bottom);
		
		rectBuilder.setBottomRight(bottomRight);
		
		event.setUserID(userId);
		// The tag equals getEventType's value and names which message the payload bytes hold.
		event.setEventType(WeSketchEventType_PB.DRAW_RECT);
		event.setPayload(rectBuilder.build().toByteString());
		
		return event.build();
	}
}
