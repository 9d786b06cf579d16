/*
 * Notification settings screen: the activity hosts a fragment that loads its preferences from an
 * XML resource.
 */
package unique.packagename.settings;

import android.os.Bundle;

import com.jalvatra.vippie2.R;

import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * Settings of the notifications: ringtones, message sound, vibration, conversation tones.
 */
public class SettingsNotificationsActivity extends VippiePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated the fragment manager restores the fragment by itself, so
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationPreferences()).commit();
		}
	}

	public static class NotificationPreferences extends VippiePrefenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.notification_preferences);
		}
	}
}
