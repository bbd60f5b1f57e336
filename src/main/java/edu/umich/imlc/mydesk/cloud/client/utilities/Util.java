package edu.umich.imlc.mydesk.cloud.client.utilities;

import android.util.Log;

/**
 * Debug logging of the MyDesk cloud client.
 */
public class Util {

	/** Logs the name of the calling method under the given tag. */
	public static void printMethodName(String tag) {
		Log.d(tag, Thread.currentThread().getStackTrace()[2].getMethodName());
	}

	public static void logD(String tag, String msg) {
		// String.valueOf logs a null message as "null" rather than handing null to Log.d.
		Log.d(tag, String.valueOf(msg));
	}

	public static void logD(String tag, String msg, Throwable t) {
		Log.d(tag, String.valueOf(msg), t);
	}
}
