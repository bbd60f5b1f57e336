/*
 * Describes a filled ellipse as a sketch event: a colour and a float rectangle bounding the
 * ellipse, plus the slide, sketchbook, user and event-pointer ids every event carries. The local
 * constructor takes the RectF directly, while the protobuf constructor rebuilds it from two
 * integer corner points; both then derive the integer bounding rectangle. draw renders it, save
 * persists it via Globals.myDB(), and toProtoEventPacket writes the corners back as integers, so
 * fractional coordinates do not survive a send and receive.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawEllipseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

public class EventDrawCircle extends SketchEvent {
	
	public static String type = "DrawCircle";
	public int color;
	/**
	 * Float box the ellipse is inscribed in; drawing, the bounding rectangle and the outgoing
	 * packet are all taken from it.
	 */
	public RectF circleRect;
	
	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.DRAW_ELLIPSE;
	
	private Globals gv;
	
	public EventDrawCircle(int color_, RectF circleRect_, int eventPointer_, String slideId_, String sketchbookId_, String userId_, Globals gv_) {
		color = color_;
		circleRect = circleRect_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		updateBoundingRect();
	}
	
	/**
	 * Builds the event from a received DrawEllipseEvent_PB; sketchbook and user ids are not in
	 * that payload, so the caller supplies them.
	 */
	public EventDrawCircle(String sketchbookId_, String userId_, DrawEllipseEvent_PB event_PB, Globals gv_) {

		color = event_PB.getColor();
		circleRect = new RectF(
				event_PB.getBoundingRectangleTopLeft().getX(), 
				event_PB.getBoundingRectangleTopLeft().getY(), 
				event_PB.getBoundingRectableBottomRight().getX(), 
				event_PB.getBoundingRectableBottomRight().getY());
		
		eventPointer = event_PB.getBaseEvent().getEventPointer();
		slideId = event_PB.getBaseEvent().getSlideID();
		sketchbookId = sketchbookId_;
		userId = userId_;
		
		gv = gv_;
		updateBoundingRect();
	}
	
	/**
	 * Casting truncates each edge, e.g. RectF(10.7, 20.2, 50.9, 60.5) yields Rect(10, 20, 50, 60);
	 * it must run after circleRect is set.
	 */
	private void updateBoundingRect() {
		boundingRect = new Rect((int) circleRect.left, (int) circleRect.top, (int) circleRect.right, (int) circleRect.bottom);
	}
	
	public EventDrawCircle newInstance(String newSlideId) {
		// The RectF is copied so the new event and this one do not share one mutable rectangle.
		return new EventDrawCircle(color, new RectF(circleRect), eventPointer, newSlideId, sketchbookId, userId, gv);
	}
	
	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		// After reset the paint is in its default FILL style, so the oval is filled rather than
		// outlined.
		brush.reset();
		brush.setStrokeWidth(0);
		brush.setColor(color);
		
		canvas.drawOval(circleRect, brush);
	}
	
	public void save() {
		gv.myDB().updateEventDrawCircle(sketchbookId, this);
		// Event row is written first, then updateNumSlideEvents gets this event's pointer for the
		// slide.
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
		
		DrawEllipseEvent_PB.Builder ellipseBuilder = DrawEllipseEvent_PB.newBuilder();
		ellipseBuilder.setBaseEvent(baseEvent);
		ellipseBuilder.setColor(color);
		
		Point_PB.Builder topLeft = Point_PB.newBuilder();
		// Same truncation as the bounding rectangle: a left edge of 10.7 is sent as 10.
		topLeft.setX((int) circleRect.left);
		topLeft.setY((int) circleRect.top);
		
		ellipseBuilder.setBoundingRectangleTopLeft(topLeft);
		
		Point_PB.Builder bottomRight = Point_PB.newBuilder();
		bottomRight.setX((int) circleRect.right);
		bottomRight.setY((int) circleRect.bottom);
		
		ellipseBuilder.setBoundingRectableBottomRight(bottomRight);
		
		event.setUserID(userId);
		// The tag equals getEventType's value and names which message the payload bytes hold.
		event.setEventType(WeSketchEventType_PB.DRAW_ELLIPSE);
		event.setPayload(ellipseBuilder.build().toByteString());
		
		return event.build();
	}
}
