/*
 * Serializable record of one quadratic curve, rebuilt as an Android Path on demand.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.graphics.Path;

import java.io.Serializable;

public class Path_t implements Serializable {
	private static final long serialVersionUID = -784301755952590425L;
	float mx;
	float my;
	// field names are part of the serialized form
	float f;
	float g;
	
	public Path_t(float mx, float my, float endX, float endY) {
		this.mx = mx;
		this.my = my;
		this.f = endX;
		this.g = endY;
	}
	
	/**
	 * A fresh Path starts at (0,0), so the curve runs from the origin, bends toward control point
	 * (mx,my) and ends at (f,g).
	 */
	public Path toPath(){
		Path ret = new Path();
		ret.quadTo(this.mx, this.my, this.f, this.g);
		return ret;
	}
}
