package edu.umich.imlc.util;

import android.util.Log;

public class Util_IMLC {
	/** Logs the name of the calling method, tagged with the caller's class. */
	public static void printMethodName(Object caller) {
		// Index 2 skips getStackTrace and this method itself, leaving the frame of the method that
		// called it.
		Log.d(caller.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
	}
}
