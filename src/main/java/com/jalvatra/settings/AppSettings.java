package com.jalvatra.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the SIP stack reads back: the user's own presence as last published, status code and note.
 */
public class AppSettings {

	private static final String PREFERENCES = "sip_presence";
	private static final String KEY_STATUS = "presence_status";
	private static final String KEY_NOTE = "presence_note";
	/** Online. */
	private static final int DEFAULT_STATUS = 2;

	private final SharedPreferences mPreferences;

	public AppSettings(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public int getPresenceStatus() {
		return mPreferences.getInt(KEY_STATUS, DEFAULT_STATUS);
	}

	public String getPresenceNote() {
		return mPreferences.getString(KEY_NOTE, "");
	}

	public static void setPresence(Context context, int status, String note) {
		new AppSettings(context).mPreferences.edit().putInt(KEY_STATUS, status).putString(KEY_NOTE, note).apply();
	}
}
