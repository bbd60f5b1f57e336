/*
 * Records a freehand stroke (or an eraser stroke) and turns it into a line event. touchDown starts
 * thePath and its parallel point list, touchMove appends a segment for every history point and
 * grows a padded dirty rectangle clamped to the canvas, and draw previews the stroke. touchUp
 * calls build, which copies and resets the path, rebuilds the copy from its recorded points and
 * wraps it in an EventDrawLine with color, width and dirty area. Every access to thePath in draw,
 * the touch methods, clear and build happens while holding pathLock.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.SerializablePath;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.Tools;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawLine;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DrawLineBuilder extends SketchEventBuilder {

    /** Drawing Path */
    private SerializablePath thePath = new SerializablePath();
    /**
     * Guards thePath across the preview, the touch updates and the copy-and-reset in build.
     */
    private Lock pathLock = new ReentrantLock();

    /**
     * Serves both as the stroke width and as the padding around each point in boundingRect.
     */
    private float strokeWidth = 20;
    private Paint paintbrush = new Paint();

    public DrawLineBuilder(Globals gv, EditSlideActivity esa) {
        super(gv, esa);
        // Paint that tool draws with
        paintbrush.setDither(true);

        // Round joins and caps keep the many short segments looking like one smooth stroke.
        paintbrush.setStyle(Paint.Style.STROKE);
        paintbrush.setStrokeJoin(Paint.Join.ROUND);
        paintbrush.setStrokeCap(Paint.Cap.ROUND);
        paintbrush.setAntiAlias(true);

    }

    // ------------------- TOOL CALLBACKS -------------------

    @Override
    public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY) {
            pathLock.lock();
            if (!thePath.isEmpty()) {
                paintbrush.setStrokeWidth(strokeWidth);
                // The eraser is a white stroke rather than a true erase.
                paintbrush.setColor(esa.selectedTool == Tools.ERASER ? Color.WHITE : esa.currentColor);
                c.drawPath(thePath, paintbrush);
            }
            pathLock.unlock();
    }

    // ------------------- TOOL FEEDBACK EVENTS -------------------

    @Override
    public void touchDown(PointF point) {
        pathLock.lock();
        thePath.moveTo(point.x, point.y);
        // Gives the path a one-pixel length so a tap with no movement still leaves a round dot.
        thePath.lineTo(point.x + 1, point.y + 1);
        // build rebuilds the line from this point list, so every segment added to the path is also
        // recorded here.
        thePath.addPathPoints(new float[]{point.x, point.y});
        thePath.addPathPoints(new float[]{point.x + 1, point.y + 1});
        pathLock.unlock();

        touchDown.x = point.x;
        touchDown.y = point.y;

        float padding = strokeWidth;
        // Padding by the stroke width covers the stroke's thickness: point (10,300) with width 20
        // gives (0,280,30,320), the left side clamped at 0.
        boundingRect.set((int) Math.max(point.x - padding, 0), (int) Math.max(point.y - padding, 0),
                (int) Math.min(point.x + padding, Slide.VIRTUAL_CANVAS_WIDTH), (int) Math.min(point.y + padding, Slide.VIRTUAL_CANVAS_HEIGHT));
    }

    @Override
    public void touchMove(ArrayList<PointF> touchHistory) {
        int historySize = touchHistory.size();
        // Every history point is used, since each intermediate point shapes the line.
        for (int i = 0; i < historySize; i++) {
            float x = touchHistory.get(i).x;
            float y = touchHistory.get(i).y;

            pathLock.lock();
            thePath.lineTo(x, y);
            thePath.addPathPoints(new float[]{x, y});
            pathLock.unlock();

            float padding = strokeWidth;
            // Each side only grows to include the padded point and is clamped to the virtual
            // canvas.
            boundingRect.set((int) Math.max(Math.min(boundingRect.left, x - padding), 0),
                    (int) Math.max(Math.min(boundingRect.top, y - padding), 0),
                    (int) Math.min(Math.max(boundingRect.right, x + padding), Slide.VIRTUAL_CANVAS_WIDTH),
                    (int) Math.min(Math.max(boundingRect.bottom, y + padding), Slide.VIRTUAL_CANVAS_HEIGHT));
        }
    }

    @Override
    public void touchUp(PointF point) {
        // The release point itself is not appended; the stroke ends at the last move point.
        build();
    }

    @Override
    public boolean clear() {
        pathLock.lock();
        // Empties the preview and the dirty area; false is still returned.
        thePath.reset();
        pathLock.unlock();
        boundingRect.setEmpty();
        return false;
    }

    // ------------------- TOOL BUILDER METHODS -------------------

    @Override
    public SketchEvent build() {
        // create copy of line
        pathLock.lock();
        // Copy and reset happen under one lock so draw never sees a half-cleared path.
        SerializablePath finishedLine = new SerializablePath(thePath);

        // clear path
        thePath.reset();
        pathLock.unlock();
        // Rebuilds the copy from its recorded points as straight segments.
        finishedLine.loadPathPointsAsLineTo(); // reloading path

        EventDrawLine drawLineEvent =
                new EventDrawLine(
                        finishedLine,
                        esa.selectedTool == Tools.ERASER ? Color.WHITE : esa.currentColor,
                        strokeWidth,
                        new Rect(boundingRect.left, boundingRect.top, boundingRect.right, boundingRect.bottom),
                        -1, // userEventNum
                        esa.getCurrentSlide().getId(), // slideId
                        esa.fileMeta.getId(), // fileMetaId
                        gv.userId,
                        gv
                );

        // In a session the event is only sent; offline it is added, saved and the screen
        // refreshed.
        if (esa.inSession()) {
            esa.sendEvent(drawLineEvent.toProtoEventPacket().toByteArray());

        } else {
            esa.getCurrentSlide().addEvent(drawLineEvent, true);
            drawLineEvent.save();

            // update screen
            esa.updateScreen(false);
        }
        return drawLineEvent;
    }

    //-------------------CANVAS-------------------------

    public void setStrokeWidth(float strokeWidth_) {
        // Read during draw, bounding and build, so a change applies from the next of those calls,
        // even mid-stroke.
        strokeWidth = strokeWidth_;
    }

}
