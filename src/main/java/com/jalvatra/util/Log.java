/*
 * Gives the app static, tag-less shorthands named after android.util.Log's levels, each forwarding
 * its arguments unchanged to the matching static Logger method. d takes a message with an optional
 * throwable, i and v only a message, and w and e a message, a throwable, or both.
 */
package com.jalvatra.util;

/**
 * Tag-less logging used across the app: the short names forward to the Logger facade.
 */
public final class Log {

	/**
	 * No instances; only the static methods are used.
	 */
	private Log() {
	}

	public static void d(String message) {
		Logger.debug(message);
	}

	public static void d(String message, Throwable t) {
		Logger.debugWithCause(message, t);
	}

	public static void i(String message) {
		Logger.info(message);
	}

	public static void v(String message) {
		Logger.verbose(message);
	}

	public static void w(String message) {
		Logger.warn(message);
	}

	public static void w(Throwable t) {
		Logger.warnThrowable(t);
	}

	public static void w(String message, Throwable t) {
		Logger.warnWithCause(message, t);
	}

	public static void e(String message) {
		Logger.error(message);
	}

	public static void e(Throwable t) {
		Logger.errorThrowable(t);
	}

	public static void e(String message, Throwable t) {
		Logger.errorWithCause(message, t);
	}
}
