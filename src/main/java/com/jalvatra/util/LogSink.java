/*
 * Twelve output calls a sink must give Logger: info, warn and error each take a message, a
 * throwable, or both; debug takes a message or both; verbose takes a message only.
 */
package com.jalvatra.util;

/**
 * Where Logger sends its messages.
 */
public interface LogSink {

	void info(String message);

	void infoThrowable(Throwable t);

	void infoWithCause(String msg, Throwable t);

	void warn(String message);

	void warnThrowable(Throwable t);

	void warnWithCause(String msg, Throwable t);

	void error(String message);

	void errorThrowable(Throwable t);

	void errorWithCause(String msg, Throwable t);

	void debug(String message);

	void debugWithCause(String msg, Throwable t);

	void verbose(String message);
}
