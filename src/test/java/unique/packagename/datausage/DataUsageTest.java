/*
 * Tests the data usage screen's message counter in two cases. In the first, account credentials
 * are committed to the settings before the activity is built, and the counter is awaited. In the
 * second, the activity is recreated as on a rotation, and a refresh is requested from the menu.
 * Both tests compare the counter against the same string resource formatted with "0".
 */
package unique.packagename.datausage;

import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/** The data usage screen counts the messages of the chats (none yet). */
@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

	@Test
	public void countsTheMessages() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, "1000001");
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "Pw123456f");
		// Committed before the activity is built, so the activity finds the credentials from its
		// creation on.
		editor.commit();

		final DataUsageActivity screen = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
		// The expected text comes from the same resource and argument the screen uses, so the
		// check does not depend on the wording or locale.
		final String none = screen.getString(R.string.data_usage_total_messages, "0");
		waitFor(() -> none.equals(((TextView) screen.findViewById(R.id.data_usage_count)).getText().toString()));
	}

	@Test
	public void refreshesAfterARotation() {
		ActivityController<DataUsageActivity> controller = Robolectric.buildActivity(DataUsageActivity.class).setup();
		// recreate destroys the activity and builds a new one, and get then returns that new
		// instance. The refresh is therefore clicked on the recreated screen.
		controller.recreate();
		final DataUsageActivity screen = controller.get();

		shadowOf(screen).clickMenuItem(R.id.storage_refresh);
		final String none = screen.getString(R.string.data_usage_total_messages, "0");
		waitFor(() -> none.equals(((TextView) screen.findViewById(R.id.data_usage_count)).getText().toString()));
	}
}
