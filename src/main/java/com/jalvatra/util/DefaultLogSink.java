/*
 * Implements LogSink by writing to the Android log under the single tag TAG, mapping info, warn,
 * error, debug and verbose to android.util.Log's i, w, e, d and v. Each method builds its line
 * through Logger.buildLogMessage, giving null for whichever of message or throwable it lacks and
 * always an empty string as the third argument.
 */
package com.jalvatra.util;

/**
 * The default sink: writes to the Android log under one tag.
 */
public class DefaultLogSink implements LogSink {

	/**
	 * Every line this sink writes carries this tag, so it is the logcat filter for the whole app.
	 */
	private static final String TAG = "Vippie";

	public void info(String message) {
		android.util.Log.i(TAG, Logger.buildLogMessage(message, null, ""));
	}

	public void infoThrowable(Throwable t) {
		android.util.Log.i(TAG, Logger.buildLogMessage(null, t, ""));
	}

	public void infoWithCause(String msg, Throwable t) {
		android.util.Log.i(TAG, Logger.buildLogMessage(msg, t, ""));
	}

	public void warn(String message) {
		android.util.Log.w(TAG, Logger.buildLogMessage(message, null, ""));
	}

	public void warnThrowable(Throwable t) {
		android.util.Log.w(TAG, Logger.buildLogMessage(null, t, ""));
	}

	public void warnWithCause(String msg, Throwable t) {
		android.util.Log.w(TAG, Logger.buildLogMessage(msg, t, ""));
	}

	public void error(String message) {
		android.util.Log.e(TAG, Logger.buildLogMessage(message, null, ""));
	}

	public void errorThrowable(Throwable t) {
		android.util.Log.e(TAG, Logger.buildLogMessage(null, t, ""));
	}

	public void errorWithCause(String msg, Throwable t) {
		android.util.Log.e(TAG, Logger.buildLogMessage(msg, t, ""));
	}

	public void debug(String message) {
		android.util.Log.d(TAG, Logger.buildLogMessage(message, null, ""));
	}

	public void debugWithCause(String msg, Throwable t) {
		android.util.Log.d(TAG, Logger.buildLogMessage(msg, t, ""));
	}

	/**
	 * Verbose, unlike the other levels, has no throwable variant here.
	 */
	public void verbose(String message) {
		android.util.Log.v(TAG, Logger.buildLogMessage(message, null, ""));
	}
}
