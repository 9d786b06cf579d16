/*
 * An immutable pair of a numeric status code and its reason text.
 */
package com.jalvatra.sip;

/** Implementation of SIP message status line. */
public class StatusLine {
	private int code;
	private String reason;

	/**
	 * Package-private, so only this package creates status lines.
	 */
	StatusLine(int code, String reason) {
		super();
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
