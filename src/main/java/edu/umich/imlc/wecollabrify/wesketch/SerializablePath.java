package edu.umich.imlc.wecollabrify.wesketch;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Path that also records its points so they can be serialized and rebuilt. Only pathPoints is Java
 * state; the native Path geometry is not.
 */
public class SerializablePath extends Path implements Serializable {
	private static final long serialVersionUID = 3625947895808803485L;

	// Companion for the Path class, allowing Path to "memorize" all the x,y
	// movements.
	// Allows it to accurately address historical movements for conversion
	// to other formats.
	public ArrayList<float[]> pathPoints;

	public SerializablePath() {
		super();
		pathPoints = new ArrayList<float[]>();
	}

	public SerializablePath(SerializablePath sp) {
		super();
		// Shallow clone: the copy has its own list but shares the float[] arrays, and it starts
		// with an empty Path until loadPathPointsAsLineTo is called.
		pathPoints = (ArrayList<float[]>) sp.pathPoints.clone();
	}

	public void addPathPoints(float[] points) {
		pathPoints.add(points);
	}

	// Construct path from stored pathPoints ( as { moveTo(firstX,firstY);
	// lineTo(nextX,nextY);lineTo(nextX,nextY); ...}
	// Adds to current Path without clearing it, so call after any path reset
	public void loadPathPointsAsLineTo() {

		float[] initPoints;

		if (pathPoints.size() > 0) {

			initPoints = pathPoints.get(0);
			// Each entry holds x at index 0 and y at index 1. The first point is also passed to
			// lineTo in the loop, which gives a zero-length first segment.
			moveTo(initPoints[0], initPoints[1]);

			for (float[] pointSet : pathPoints) {
				lineTo(pointSet[0], pointSet[1]);
			}
		}
	}

	// Clear line so far (Path) AND clear path history (pathPoints)
	@Override
	public void reset() {
		super.reset();
		pathPoints.clear();
	}
}
