/*
 * Keeps the list of settings profiles in a private preferences file named profiles, with one
 * boolean entry per profile name; a true entry marks the current profile. Each profile's settings
 * live in a separate file named with the settings_ prefix plus the profile name. changeProfileTo
 * rewrites the flags, points the settings editor at that profile's file and reloads the sorted
 * codecs.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.codec.CodecStorage;

public class SettingsProfileStorage {
	private static final String FILENAME = "profiles";
	private static final String DEFAULT = "default";
	private static final String PREFIX = "settings_";

	public Map<String, ?> getAllProfiles(Context context) {
		SharedPreferences profiles = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// On first use the file is empty, so the current name, which is then "default", is stored
		// as true; this way the list always has at least one entry.
		if (profiles.getAll().isEmpty()) {
			SharedPreferences.Editor edit = profiles.edit();
			edit.putBoolean(getCurrentProfileName(context), true);
			edit.commit();
		}
		return profiles.getAll();
	}

	public String getCurrentProfileFilename(Context context) {
		return PREFIX + getCurrentProfileName(context);
	}

	public String getCurrentProfileName(Context context) {
		SharedPreferences profiles = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		Map<String, ?> profileMap = profiles.getAll();
		if (!profileMap.isEmpty()) {
			// Returns the first key whose flag is true, for example {default=false, work=true}
			// gives "work"; if no flag is true, "default" is returned.
			for (String key : profileMap.keySet()) {
				if (profiles.getBoolean(key, false)) {
					return key;
				}
			}
		}
		return DEFAULT;
	}

	public void addNewProfile(Context context, String profileName) {
		SharedPreferences profiles = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = profiles.edit();
		// New profiles are stored as false, so adding one never switches away from the current
		// profile.
		edit.putBoolean(profileName, false);
		edit.commit();
	}

	public void removeProfile(Context context, String profileName) {
		SharedPreferences profiles = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = profiles.edit();
		edit.remove(profileName);
		edit.commit();
	}

	public void changeProfileTo(Context context, String newProfile) {
		SharedPreferences profiles = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = profiles.edit();
		// Only keys already in the file are rewritten: the one equal to newProfile becomes true
		// and all others false.
		for (String key : profiles.getAll().keySet()) {
			if (newProfile.equals(key)) {
				edit.putBoolean(key, true);
			} else {
				edit.putBoolean(key, false);
			}
		}
		edit.commit();

		// The flags are committed first, so getCurrentProfileFilename already matches the file the
		// editor switches to.
		VippieApplication.getSettings().getEditor().changeFilenameTo(PREFIX + newProfile);
		new CodecStorage().loadSortedCodecs(context);
	}

}
