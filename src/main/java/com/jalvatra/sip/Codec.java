/*
 * Describes one codec by name, numeric value, media type and enabled flag.
 */
package com.jalvatra.sip;

public class Codec {
	private final String name;
	private final int mediaType;
	private int value;
	private boolean enabled;

	public Codec(String name, int value, int mediaType, boolean enabled) {
		super();
		this.name = name;
		this.mediaType = mediaType;
		this.value = value;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	/**
	 * A disabled codec reports 0 instead of its stored value; for example, a codec built with
	 * value 8 and then disabled returns 0.
	 */
	public int getValue() {
		return enabled ? value : 0;
	}

	public int getMediaType() {
		return mediaType;
	}

	public boolean isAudio() {
		// Only media type 1 counts as audio.
		return mediaType == 1;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
