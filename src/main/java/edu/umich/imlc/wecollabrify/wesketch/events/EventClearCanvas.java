/*
 * Represents clearing a slide as a sketch event that can be replayed on a canvas, stored in the
 * local database and sent to peers as a protobuf packet. It is built either locally from its ids
 * or from a received ClearEvent_PB, and both constructors end by marking the whole virtual canvas
 * as its bounding area. draw paints white, save persists through Globals.myDB(), and
 * toProtoEventPacket wraps slide id and event pointer in an envelope carrying the user id.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.ClearEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.Slide;

public class EventClearCanvas extends SketchEvent {
	public final static String type = "ClearSlide";
	
	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.CLEAR;
	
	private Globals gv;
	
	public EventClearCanvas(int eventPointer_, String slideId_, String sketchbookId_, String userId_, Globals gv_) {
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		
		setBoundingRect();
	}
	
	/**
	 * Builds the event from a received payload: its base event carries only slide id and event
	 * pointer, so sketchbook and user id come from the caller.
	 */
	public EventClearCanvas(String sketchbookId_, String userId_, ClearEvent_PB event_PB, Globals gv_) {
		
		sketchbookId = sketchbookId_;
		userId = userId_;
		
		slideId = event_PB.getBaseEvent().getSlideID();
		eventPointer = event_PB.getBaseEvent().getEventPointer();
		
		gv = gv_;
		
		setBoundingRect();
	}
	
	/**
	 * A clear affects every pixel of the slide, so the region spans the full virtual canvas rather
	 * than anything drawn.
	 */
	public void setBoundingRect() {
		boundingRect = new Rect(0, 0, Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT);
	}
	
	public EventClearCanvas newInstance(String newSlideId) {
		return new EventClearCanvas(eventPointer, newSlideId, sketchbookId, userId, gv);
	}

	/**
	 * Fills the whole canvas with white; the bitmaps, brush and context go unused.
	 */
	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		canvas.drawColor(Color.WHITE);
	}
	
	/**
	 * Writes the clear event row first, then passes eventPointer to updateNumSlideEvents for this
	 * slide.
	 */
	public void save() {
		gv.myDB().updateEventClearCanvas(sketchbookId, this);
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
		
		ClearEvent_PB.Builder clearBuilder = ClearEvent_PB.newBuilder();
		clearBuilder.setBaseEvent(baseEvent);
		
		event.setUserID(userId);
		// The tag equals getEventType's value and names which message the payload bytes hold.
		event.setEventType(WeSketchEventType_PB.CLEAR);
		event.setPayload(clearBuilder.build().toByteString());
		
		return event.build();
	}
}
