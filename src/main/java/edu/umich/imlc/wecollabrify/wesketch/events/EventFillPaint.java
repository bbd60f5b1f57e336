/*
 * Replays a bucket fill on a slide's bitmap and carries it to the database and over the network.
 * draw reads the whole bitmap into an int array, walks the connected region of the start pixel's
 * colour with an explicit stack, and writes the array back in one call. Because the filled area
 * depends on what is already drawn, the event keeps no shape of its own, only the start point and
 * the colour, and its bounds cover the whole canvas.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.FillPaintEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.Slide;

/**
 * Bucket fill: the area of one colour connected to startingPoint takes the fill colour.
 */
public class EventFillPaint extends SketchEvent {

	public final static String type = "fillPaint";
	public PointF startingPoint;
	public int color;

	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.FILL_PAINT;

	private Globals gv;

	public EventFillPaint(PointF startingPoint_, int color_, int eventPointer_, String slideId_,
			String sketchbookId_, String userId_, Globals gv_) {
		startingPoint = startingPoint_;
		color = color_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		gv = gv_;
		// The filled area is only known once drawn, so the whole canvas counts, as for a clear.
		boundingRect = new Rect(0, 0, Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT);
	}

	public EventFillPaint(String sketchbookId_, String userId_, FillPaintEvent_PB event_PB, Globals gv_) {
		this(new PointF(event_PB.getStartingPoint().getX(), event_PB.getStartingPoint().getY()),
				event_PB.getColor(), event_PB.getBaseEvent().getEventPointer(),
				event_PB.getBaseEvent().getSlideID(), sketchbookId_, userId_, gv_);
	}

	public EventFillPaint newInstance(String newSlideId) {
		// Copies the start point so the two events do not share one mutable PointF.
		return new EventFillPaint(new PointF(startingPoint.x, startingPoint.y), color, eventPointer,
				newSlideId, sketchbookId, userId, gv);
	}

	/**
	 * Fills through the four neighbours of each pixel. Filled pixels are marked, since the bitmap
	 * may store the fill colour as the very colour being replaced.
	 */
	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Fractions of the start point are dropped; a point off the bitmap leaves it untouched.
		int x = (int) startingPoint.x;
		int y = (int) startingPoint.y;
		if (x < 0 || y < 0 || x >= width || y >= height)
			return;

		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		// Only pixels exactly equal to this colour join the region, so anti-aliased edges whose
		// colour differs even slightly stop the fill.
		int target = pixels[y * width + x];
		boolean[] filled = new boolean[pixels.length];
		// A pixel is marked when it is pushed, so each goes on the stack at most once and
		// pixels.length slots always suffice.
		int[] stack = new int[pixels.length];
		int top = 0;
		stack[top++] = y * width + x;
		filled[y * width + x] = true;
		while (top > 0) {
			int p = stack[--top];
			// The colour is written when a pixel is popped; the filled array, not this colour,
			// decides what is visited, so filling with the target colour itself still ends.
			pixels[p] = color;
			int px = p % width;
			// Left and right are cut at the row ends so the index cannot wrap into the
			// neighbouring row; up and down leave the array at the top and bottom rows and the
			// range check below rejects them. With width 4, pixel 4 (x 0, row 1) gets -1, 5, 0 and
			// 8.
			int[] neighbours = {px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1, p - width, p + width};
			for (int q : neighbours) {
				if (q >= 0 && q < pixels.length && !filled[q] && pixels[q] == target) {
					filled[q] = true;
					stack[top++] = q;
				}
			}
		}
		// The whole array goes back in one call, so the bitmap changes only after the fill is
		// complete.
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void save() {
		gv.myDB().updateEventFillPaint(sketchbookId, this);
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

		Point_PB.Builder start = Point_PB.newBuilder();
		// The start point travels as ints, matching what the protobuf constructor rebuilds.
		start.setX((int) startingPoint.x);
		start.setY((int) startingPoint.y);

		FillPaintEvent_PB.Builder fillBuilder = FillPaintEvent_PB.newBuilder();
		fillBuilder.setBaseEvent(baseEvent);
		fillBuilder.setStartingPoint(start);
		fillBuilder.setColor(color);

		event.setUserID(userId);
		event.setEventType(event_type);
		event.setPayload(fillBuilder.build().toByteString());

		return event.build();
	}
}
