/*
 * Describes a freehand stroke as a sketch event: a SerializablePath of points, a colour and a
 * stroke width, plus the ids every event carries. The local constructor takes its bounding
 * rectangle from the caller, while the protobuf constructor computes it from the received points,
 * padded by the stroke width and clipped to the virtual canvas, and replays those points into the
 * path. draw strokes the path with round joins and caps, save persists it via Globals.myDB(), and
 * toProtoEventPacket sends each stored point truncated to integers.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.DrawPathEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Path_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.SerializablePath;
import edu.umich.imlc.wecollabrify.wesketch.Slide;

public class EventDrawLine extends SketchEvent {
	
	public final static String type = "DrawLine";
	/**
	 * Holds both the drawable path and its pathPoints list; the outgoing packet is built from the
	 * list, not from the path geometry.
	 */
	public SerializablePath linePath;
	public int color;
	public float strokeWidth;
	
	// for google protobufs	
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.DRAW_PATH;

	private Globals gv;
	
	public EventDrawLine(SerializablePath linePath_, int color_, float strokeWidth_,
			Rect boundingRect_, int eventPointer_, String slideId_, String sketchbookId_, String userId_, Globals gv_) {
		linePath = linePath_;
		color = color_;
		strokeWidth = strokeWidth_;
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		userId = userId_;
		boundingRect = boundingRect_;
		gv = gv_;
	}
	
	/**
	 * Builds the event from a received DrawPathEvent_PB; sketchbook and user ids are not in that
	 * payload, so the caller supplies them.
	 */
	public EventDrawLine(String sketchbookId_, String userId_, DrawPathEvent_PB event_PB, Globals gv_) {
		gv = gv_;
		
		linePath = new SerializablePath();
		strokeWidth = event_PB.getStrokeWidth();
		
		int numPoints = event_PB.getPath().getPointCount();
		// Starts inverted (left at canvas width, right at 0) so the first point's min and max
		// replace all four edges; with zero points it stays inverted.
		boundingRect = new Rect(Slide.VIRTUAL_CANVAS_WIDTH, Slide.VIRTUAL_CANVAS_HEIGHT, 0, 0);
		
		float padding = strokeWidth;
		for (int j=0; j<numPoints; j++)
		{
			int x = event_PB.getPath().getPoint(j).getX();
			int y = event_PB.getPath().getPoint(j).getY();
			
			// With strokeWidth 4 and a first point (100, 50): left = max(min(W, 96), 0) = 96, top
			// 46, right = min(max(0, 104), W) = 104, bottom 54; later points only widen it, and
			// edges stay within 0 and the canvas size.
			boundingRect.set(
					(int) Math.max(Math.min(boundingRect.left, (x-padding)), 0f), 
					(int) Math.max(Math.min(boundingRect.top, (y-padding)), 0f),
					(int) Math.min(Math.max(boundingRect.right, (x+padding)), Slide.VIRTUAL_CANVAS_WIDTH),
					(int) Math.min(Math.max(boundingRect.bottom, (y+padding)), Slide.VIRTUAL_CANVAS_HEIGHT));
			
			linePath.addPathPoints(new float[]{x, y});
		} // end of for path loop
		// Runs once after every point has been added, so the path is loaded from the complete
		// point list.
		linePath.loadPathPointsAsLineTo();
		
		color = event_PB.getColor();
		
		eventPointer = event_PB.getBaseEvent().getEventPointer();
		slideId = event_PB.getBaseEvent().getSlideID();
		sketchbookId = sketchbookId_;
		userId = userId_;
	}
	
	public EventDrawLine newInstance(String newSlideId) {
		EventDrawLine edl = new EventDrawLine(new SerializablePath(linePath), color, strokeWidth, boundingRect, 
				eventPointer,  newSlideId, sketchbookId, userId, gv);
		// Applies the same step to the copied path, so a copy is loaded from its point list just
		// as a received event is.
		edl.linePath.loadPathPointsAsLineTo();
		return edl;
	}

	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context c) {
		brush.reset();
		brush.setDither(true);
		// STROKE draws only along the path; round joins and caps smooth its corners and ends.
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeJoin(Paint.Join.ROUND);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setColor(color);
		brush.setStrokeWidth(strokeWidth);
		
		brush.setAntiAlias(true);
		
		canvas.drawPath(linePath, brush);
	}
	
	public void save() {
		gv.myDB().updateEventDrawLine(sketchbookId, this);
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
		
		DrawPathEvent_PB.Builder drawLineBuilder = DrawPathEvent_PB.newBuilder();
		drawLineBuilder.setBaseEvent(baseEvent);
		
		Path_PB.Builder pathBuilder = Path_PB.newBuilder();
		// One builder is reused; each build() takes a snapshot of its current x and y, so every
		// added point keeps its own values.
		Point_PB.Builder pathPoint = Point_PB.newBuilder();
		for (int i=0, numPoints=linePath.pathPoints.size(); i<numPoints; i++) {
			pathPoint.setX((int)linePath.pathPoints.get(i)[0]);
			pathPoint.setY((int)linePath.pathPoints.get(i)[1]);
			pathBuilder.addPoint(pathPoint.build());
		}
		
		drawLineBuilder.setPath(pathBuilder);
		drawLineBuilder.setColor(color);
		drawLineBuilder.setStrokeWidth(strokeWidth);
		
		event.setUserID(userId);
		// The tag equals getEventType's value and names which message the payload bytes hold.
		event.setEventType(WeSketchEventType_PB.DRAW_PATH);
		event.setPayload(drawLineBuilder.build().toByteString());
		
		return event.build();
	}
}
