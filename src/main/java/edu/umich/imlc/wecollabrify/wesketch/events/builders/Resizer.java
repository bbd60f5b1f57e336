/*
 * Turns drag steps into signed changes per axis, measured against a location. On each move it
 * compares the newest point with the previous one. A step counts as positive when the touch moves
 * away from location on that axis, and negative when it moves toward it. onTouchDown must seed the
 * previous point before any move.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.PointF;

import edu.umich.imlc.wecollabrify.minilauncher.Utils;

import java.util.ArrayList;

public class Resizer {

	private PointF location;

	private double deltaX = 0;
	private double deltaY = 0;

	private PointF lastTouch = new PointF();

	public Resizer(float initialX, float initialY) {
		this.location = new PointF(initialX, initialY);
	}

	public void onTouchDown(PointF p){
		lastTouch.set(p.x, p.y);
	
	}

	public void onTouchMove(ArrayList<PointF> touchHistory) {
		

		int historySize = touchHistory.size();

		float x = touchHistory.get(historySize - 1).x;
		float y = touchHistory.get(historySize - 1).y;
		
		double dX = Math.abs(x-lastTouch.x);
		double dY = Math.abs(y-lastTouch.y);
		
		Utils.print("deltaX before %f deltaY before %f", deltaX, deltaY);
		
		// For example, with location.x 100 and last 150, a newest x of 160 is moving away, so
		// deltaX is +10; a newest x of 140 gives -10.
		deltaX = (isMovingAway(location.x, lastTouch.x, x) ? 1 : -1) * dX;
		deltaY = (isMovingAway(location.y, lastTouch.y, y) ? 1 : -1) * dY;

		Utils.print("deltaX after %f deltaY after %f", deltaX, deltaY);
		
		lastTouch.set(x, y);

	}

	public boolean isMovingAway(float anchor, float last, float curr) {
		boolean away = false;
		// When last equals anchor, neither side holds, so the step counts as moving toward it.
		if ((curr >= last && last > anchor) || (curr <= last && last < anchor)) {
			away = true;
			Utils.print("isMovingAway");
		} else {
			Utils.print("isNotMovingAway");
		}
		return away;

	}
	
	public void onTouchUp(float x, float y){
	}

	public double getChangeInY() {
		return deltaY;
	}

	public double getChangeInX() {
		return deltaX;

	}
	
	public void updateLocation(float x, float y){
		this.location.set(x,y);
	}

}
