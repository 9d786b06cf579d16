// Stand-in for com.google.android.gms.common.api.Status (old play-services-base, not served).
package com.google.android.gms.common.api;

/**
 * Only a status code of exactly 0 counts as success in this stub, whereas the Play services Status
 * also treats negative codes as success.
 */
public final class Status {
	public static final int SUCCESS = 0;
	public static final int API_NOT_CONNECTED = 17;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}
}
