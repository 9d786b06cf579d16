package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.VippieApplication;

/** J83: a SIP setting changed on its settings screen reaches the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void sipScreenSavesThroughTheEditor() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, "1000001");
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "Pw123456e");
		editor.commit();

		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = screen.get();
		ListView headers = settings.getListView();
		String sip = settings.getString(R.string.settings_screen_sip);
		int at = 0;
		while (!sip.equals(((Header) headers.getAdapter().getItem(at)).getTitle(settings.getResources()))) {
			at++;
		}
		headers.performItemClick(headers.getAdapter().getView(at, null, headers), at, at);
		shadowOf(Looper.getMainLooper()).idle();

		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		((EditTextPreference) fragment.findPreference("settings_key_display_name")).setText("Ann Lee");
		screen.pause().stop();

		assertEquals("Ann Lee", VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
	}
}
