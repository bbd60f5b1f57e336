package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stands in for Google Play services' GooglePlayServicesUtil (the check that Google Play services
 * are present and up to date, and the dialog that tells the user what is wrong). Sign-in here
 * needs no Google Play services, so they always count as available.
 */
public class GooglePlayServicesUtil {

	/**
	 * @return ConnectionResult.SUCCESS: nothing this app uses needs Google Play services
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @return a dialog that tells the user that Google Play services cannot be used, or
	 *         <code>null</code> for SUCCESS
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		// Ignores requestCode; unlike Google's dialog, OK starts no activity to resolve the error.
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services cannot be used (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
