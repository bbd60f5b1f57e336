/*
 * Base for the drawing tools. Subclasses receive touchDown, touchMove with the touch history and
 * touchUp, in that order, and draw a live preview. build turns the current state into a
 * SketchEvent. boundingRect holds the area a subclass reports as changed.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.util.ArrayList;

/**
 * This abstract class provides an interface common to all builders.
 * It also house fields that are common across all builder functionality.
 */
abstract public class SketchEventBuilder{
	
	protected float lastX;
	protected float lastY;
	
	protected PointF touchDown = new PointF();
	
	protected Rect boundingRect = new Rect();
	
	protected EditSlideActivity esa;
	protected Globals gv;
	protected Context aContext;

	public SketchEventBuilder(Globals gv_, EditSlideActivity esa_){
		this.esa = esa_;
		this.gv = gv_;
		// Reads esa's context, so esa must not be null and must be assigned first.
		this.aContext = esa.aContext;
	}
	
	/**
	 * Returns the live object, not a copy, so callers see later changes.
	 */
	public Rect getBoundingRect() {
        return boundingRect;
    }
	
	abstract public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX, int translateY);
	abstract public void touchDown(PointF point);
	abstract public void touchMove(ArrayList<PointF> touchHistory);
	abstract public void touchUp(PointF point);
	abstract public boolean clear();
	abstract public SketchEvent build();

}
