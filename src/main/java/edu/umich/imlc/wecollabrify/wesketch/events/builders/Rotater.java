/*
 * Converts the newest drag point into an angle around a pivot. atan2 gives the direction from the
 * pivot to the touch in degrees, from -180 to 180, with 0 pointing along +x.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.graphics.PointF;

import java.util.ArrayList;

public class Rotater {
	
	private PointF pivot;
	private double rotation = 0;
	
	public Rotater(float pivotX, float pivotY){
		pivot = new PointF(pivotX, pivotY);
	}
	
	public void onTouchDown(PointF p){
		
	}
	public void onTouchMove(ArrayList<PointF> touchHistory){
		
		int historySize = touchHistory.size();

		float x = touchHistory.get(historySize - 1).x;
		float y = touchHistory.get(historySize - 1).y;
		
		double radians = Math.atan2(y - pivot.y, x - pivot.x);
		// For example, pivot (0,0) and touch (0,10) give π/2, which becomes 90.
		rotation = 180*radians/Math.PI;

		
	}
	public void onTouchUp(float x, float y){
		
	}
	
	public double getRotation(){
		return rotation;
	}
	
	public void updatePivot(float x, float y){
		pivot.set(x, y);
	}

}
