/*
 * Static logging front end that forwards each call to one replaceable LogSink, and builds
 * bracketed messages that carry the thread id and any stack trace.
 */
package com.jalvatra.util;

import com.jalvatra.vippie2.service.runtime.ThreadInfo;

public final class Logger {
	
	/**
	 * Shared by all callers, and starts as a DefaultLogSink.
	 */
	private static LogSink delegate = new DefaultLogSink();
	
	public final static void setLogger(LogSink l) {
		// Null installs a fresh DefaultLogSink, so delegate stays non-null.
		Logger.delegate = l == null ? new DefaultLogSink() : l;
	}

	public final static void info(final String message) {
		delegate.info(message);
	}
	
	public final static void infoThrowable(final Throwable t) {
		delegate.infoThrowable(t);
	}
	
	public final static void infoWithCause(final String msg, final Throwable t) {
		delegate.infoWithCause(msg, t);
	}
	
	public final static void warn(final String message) {
		delegate.warn(message);
	}
	
	public final static void warnThrowable(final Throwable t) {
		delegate.warnThrowable(t);
	}
	
	public final static void warnWithCause(final String msg, final Throwable t) {
		delegate.warnWithCause(msg, t);
	}
	
	public final static void error(final String message) {
		delegate.error(message);
	}	
	
	public final static void errorThrowable(final Throwable t) {
		delegate.errorThrowable(t);
	}
	
	public final static void errorWithCause(final String msg, final Throwable t) {
		delegate.errorWithCause(msg, t);
	}
	
	public final static void debug(final String message) {
		delegate.debug(message);
	}
	
	public final static void debugWithCause(final String msg, final Throwable t) {
		delegate.debugWithCause(msg, t);
	}
	
	public final static void verbose(final String message) {
		delegate.verbose(message);
	}
	
	/** helper method that creates the message to log using
	 *  the given message and throwable
	 */
	public static String buildLogMessage(String message, Throwable t, String userDefinedNullMessage) {
		// For message "x", a null throwable and a null third argument, with thread id 7, the
		// result is "[x][7]null"; the third argument is appended in every case.
		String r = null;
		if (userDefinedNullMessage == null){
			userDefinedNullMessage = "null";
		}
		
		if (message == null){
			message = "empty";
		}
		
		r = "[".concat(message).concat("]");
		
		// indicate a thread Id
		r = r.concat("[").concat(String.valueOf(ThreadInfo.getThreadId())).concat("]");
		
		// create the throwable message
		r = r.concat(describe(t));
		
		
		r = r.concat(userDefinedNullMessage);
		
		return r;
	}

	/** the throwable with its stack trace in brackets, or nothing when there is none */
	private static String describe(Throwable t) {
		if (t == null) {
			return "";
		}
		// The stack trace is printed into a string buffer so it can be joined to the message.
		java.io.StringWriter w = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(w));
		return "[".concat(w.toString()).concat("]");
	}

	
}
