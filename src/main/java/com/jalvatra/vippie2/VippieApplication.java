package com.jalvatra.vippie2;

import com.jalvatra.settings.AppSettings;

/**
 * The older name of the application, kept as a static facade over unique.packagename.VippieApplication.
 */
public class VippieApplication {

	private VippieApplication() {
	}

	public static AppSettings getSettings() {
		return new AppSettings(unique.packagename.VippieApplication.getContext());
	}
}
