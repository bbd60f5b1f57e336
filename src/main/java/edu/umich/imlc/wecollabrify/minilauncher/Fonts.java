package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The fonts that WeCollabrify ships in its assets.
 */
public class Fonts {
	private static Typeface chalkboardSE;

	/**
	 * The Chalkboard SE typeface, loaded once from assets/fonts/ChalkboardSE.ttf.
	 */
	public static Typeface ChalkboardSE(Context context) {
		// Created on the first call and cached for the process, so later calls do not use their
		// context.
		if (chalkboardSE == null) {
			chalkboardSE = Typeface.createFromAsset(context.getAssets(), "fonts/ChalkboardSE.ttf");
		}
		return chalkboardSE;
	}
}
