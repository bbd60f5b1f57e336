/*
 * Stores one text placement as a slide event and turns it into pixels, a database row and a
 * network packet. Both constructors end in updateBoundingRect, which lays the text out with the
 * same brush settings and wrap width that draw later uses, so the stored bounds match what is
 * painted. draw rotates the canvas about the centre of those bounds and paints the wrapped layout
 * from its top left corner. toProtoEventPacket and the protobuf constructor are inverse paths,
 * except that the location travels as whole numbers.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawTextEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.Slide;

/**
 * Text whose top left corner is at location, wrapped at the right edge of the 1600 wide canvas
 * and drawn the way the text builder previews it.
 */
public class EventDrawText extends SketchEvent {

	public final static String type = "Text";
	public String text;
	public PointF location;
	public int size;
	public int color;
	/**
	 * Degrees around the centre of the text box.
	 */
	public int rotation;

	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.DRAW_TEXT;

	private Globals gv;

	/**
	 * All fields are set before updateBoundingRect, which reads text, location, size and rotation,
	 * so that call has to stay last.
	 */
	public EventDrawText(String text_, PointF location_, int size_, int color_, int rotation_,
			int eventPointer_, String slideId_, String sketchbookId_, String userId_, Globals gv_) {
		text = text_;
		location = location_;
		size = size_;
		color = color_;
		rotation = rotation_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		updateBoundingRect();
	}

	public EventDrawText(String sketchbookId_, String userId_, DrawTextEvent_PB event_PB, Globals gv_) {
		// The location arrives as two ints, so an event rebuilt from a packet always sits on whole
		// pixel coordinates.
		this(event_PB.getText(), new PointF(event_PB.getLocation().getX(), event_PB.getLocation().getY()),
				event_PB.getSize(), event_PB.getColor(), event_PB.getRotation(),
				event_PB.getBaseEvent().getEventPointer(), event_PB.getBaseEvent().getSlideID(),
				sketchbookId_, userId_, gv_);
	}

	private void initBrush(Paint brush) {
		// Measuring and drawing both go through this, so a setting added here changes the bounds
		// and the painted text together.
		brush.reset();
		brush.setColor(color);
		brush.setDither(true);
		brush.setAntiAlias(true);
		brush.setTextSize(size);
		brush.setTextAlign(Paint.Align.LEFT);
	}

	private StaticLayout makeLayout(Paint brush) {
		// The wrap width is the room left to the right of the text: at location.x 400 the lines
		// break at 1200 pixels.
		return new StaticLayout(text, new TextPaint(brush), (int) (Slide.VIRTUAL_CANVAS_WIDTH - location.x),
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
	}

	/**
	 * The text box of the builder: 5 px around the text, narrowed to the measured text width.
	 * Two more pixels cover the builder's dashed outline, so redrawing these bounds erases it.
	 */
	private void updateBoundingRect() {
		Paint brush = new Paint();
		initBrush(brush);
		StaticLayout layout = makeLayout(brush);
		Rect textBounds = new Rect();
		brush.getTextBounds(text, 0, text.length(), textBounds);
		int padding = 5 + 2;
		// The width is the smaller of the wrap width and the one-line width: text 300 px wide at
		// (100, 200) with a 40 px high layout gives the box (93, 193, 407, 247).
		RectF box = new RectF(location.x - padding, location.y - padding,
				location.x + Math.min(layout.getWidth(), textBounds.width()) + padding,
				location.y + layout.getHeight() + padding);
		Matrix rotate = new Matrix();
		// Rotating about the box's own centre and mapping it gives the axis-aligned box around the
		// turned rectangle, and roundOut widens that to whole pixels so no partly covered pixel is
		// left out.
		rotate.setRotate(rotation, box.centerX(), box.centerY());
		rotate.mapRect(box);
		boundingRect = new Rect();
		box.roundOut(boundingRect);
	}

	public EventDrawText newInstance(String newSlideId) {
		// A fresh PointF keeps the copy from sharing the mutable location with this event.
		return new EventDrawText(text, new PointF(location.x, location.y), size, color, rotation,
				eventPointer, newSlideId, sketchbookId, userId, gv);
	}

	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		initBrush(brush);
		StaticLayout layout = makeLayout(brush);
		canvas.save();
		// Rotation about a centre leaves that centre in place, so the centre of boundingRect is,
		// up to rounding, the centre of the unrotated text box.
		canvas.rotate(rotation, boundingRect.exactCenterX(), boundingRect.exactCenterY());
		// The layout draws from its own origin, so this translation is what puts its top left
		// corner at location.
		canvas.translate(location.x, location.y);
		layout.draw(canvas);
		// Restoring drops the rotation and translation, so the next event drawn through the same
		// canvas starts from the matrix this one found.
		canvas.restore();
	}

	public void save() {
		gv.myDB().updateEventDrawText(sketchbookId, this);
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

		Point_PB.Builder topLeft = Point_PB.newBuilder();
		// The cast drops the fraction, so an x of 10.7 goes out as 10.
		topLeft.setX((int) location.x);
		topLeft.setY((int) location.y);

		DrawTextEvent_PB.Builder textBuilder = DrawTextEvent_PB.newBuilder();
		textBuilder.setBaseEvent(baseEvent);
		textBuilder.setText(text);
		textBuilder.setLocation(topLeft);
		textBuilder.setSize(size);
		textBuilder.setColor(color);
		textBuilder.setRotation(rotation);

		event.setUserID(userId);
		event.setEventType(event_type);
		event.setPayload(textBuilder.build().toByteString());

		return event.build();
	}
}
