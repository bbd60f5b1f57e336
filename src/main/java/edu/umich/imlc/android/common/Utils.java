package edu.umich.imlc.android.common;

import android.util.Log;

public class Utils {
	/** Logs the name of the calling method under the given tag. */
	public static void printMethodName(String tag) {
		// Frames are counted from the top of the stack, so calling this through another helper
		// changes which method gets logged.
		Log.d(tag, Thread.currentThread().getStackTrace()[2].getMethodName());
	}
}
