// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (old play-services-base, not served): the
// stand-ins of this folder are the "Play services" here, so they are always available; the error dialog only
// names the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
