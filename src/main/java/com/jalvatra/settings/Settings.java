package com.jalvatra.settings;

import unique.packagename.settings.SettingsEditor;

/**
 * The app's settings as the calling and messaging code reads them.
 */
public interface Settings {

	String getUserName();

	String getPassword();

	String getRegistrationNumber();

	SettingsEditor getEditor();

	/**
	 * SIP transports; the settings keep one by its ordinal as a string.
	 */
	enum Transport {
		UDP, TCP, TLS;

		public static String getMode(String name) {
			return String.valueOf(valueOf(name).ordinal());
		}
	}

	/**
	 * Capture size of the video; 0 x 0 when none is set.
	 */
	class VideoSize {
		public final int width;
		public final int height;

		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
