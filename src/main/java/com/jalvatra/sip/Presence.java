/*
 * Holds a presence code, text and note, which only this package can change. It maps the code to a
 * status icon.
 */
package com.jalvatra.sip;

import com.jalvatra.vippie2.R;

public class Presence {
	/**
	 * The default code 3 falls through to the gray icon.
	 */
	private int presence = 3;
	private String text = "";
	private String note = "";

	public int getPresence() {
		return presence;
	}

	public String getText() {
		return text;
	}

	public String getNote() {
		return note;
	}

	protected void setPresence(int value) {
		this.presence = value;
	}

	protected void setText(String value) {
		this.text = value;
	}

	protected void setNote(String value) {
		this.note = value;
	}

	@Override
	public String toString() {
		return String.format("Presence: %d Text: %s", this.presence, this.text);
	}

	/**
	 * Code 2 gives green and code 6 gives the push icon. Every other code, including the default
	 * 3, gives gray.
	 */
	public int getStatusIcon() {
		int icon = R.drawable.ic_status_gray;

		switch (this.getPresence()) {
		case 2:
			icon = R.drawable.ic_status_green;
			break;
		case 6:
			icon = R.drawable.ic_status_push;
			break;
		}

		return icon;
	}
}
