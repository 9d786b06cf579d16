package com.jalvatra.vippie2.features.profile;

/**
 * The note the SIP stack publishes with a presence status.
 */
public class PresenceNoteFormatter {

	private static final int STATUS_OFFLINE = 3;

	private PresenceNoteFormatter() {
	}

	/**
	 * The user's text, trimmed; none while offline or when there is no text.
	 */
	public static String format(int status, String note) {
		if (status == STATUS_OFFLINE || note == null) {
			return "";
		}
		return note.trim();
	}
}
