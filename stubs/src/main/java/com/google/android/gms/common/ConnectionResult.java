package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult (the outcome of a check of Google Play
 * services on the device): only the code that the app reads.
 */
public class ConnectionResult {
	/** Google Play services are present and up to date. */
	public static final int SUCCESS = 0;
}
