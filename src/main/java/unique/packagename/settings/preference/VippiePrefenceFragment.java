/*
 * Bridges the app's settings editor and the default shared preferences that a preference screen
 * edits. On create, it copies the editor's values into those preferences before the superclass
 * builds the screen. On stop, it reads the edited values back into the editor and commits them.
 * The setPreferenceValue helpers write a single key straight to the screen's shared preferences.
 */
package unique.packagename.settings.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

public class VippiePrefenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the values are already in the preferences when the screen
		// and any subclass read them.
		VippieApplication.getSettings().getEditor().saveToPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The load must come before commit, or the editor would commit stale values.
		editor.loadFromPreferences(getPreferenceScreen().getSharedPreferences());
		editor.commit();
		super.onStop();
	}

	protected void setPreferenceValue(String key, String value) {
		SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();

		Preference pref = getPreferenceScreen().findPreference(key);
		// Only an EditTextPreference has its shown text refreshed, and any exception from setText
		// is logged and swallowed.
		if (pref != null)
			updateEditTextPreferenceText(pref, value);
	}

	protected void updateEditTextPreferenceText(Preference pref, String value) {
		if (pref instanceof EditTextPreference) {
			EditTextPreference textPref = (EditTextPreference) pref;
			try {
				textPref.setText(value);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	/**
	 * Unlike the String overload, no preference on the screen is updated after the write.
	 */
	protected void setPreferenceValue(String key, int value) {
		SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
		editor.putInt(key, value);
		editor.commit();

		getPreferenceScreen();
	}
}
