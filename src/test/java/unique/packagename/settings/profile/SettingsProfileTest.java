package unique.packagename.settings.profile;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.EditText;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/** A profile added and picked on the profiles screen is the active one when the screen opens again; its name added again adds no row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {

	@Test
	public void addedProfilePickedStaysActive() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, "1000001");
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "Pw123456d");
		editor.commit();
		ActivityController<SettingsProfileActivity> first = Robolectric.buildActivity(SettingsProfileActivity.class).setup();
		SettingsProfileActivity screen = first.get();
		((EditText) screen.findViewById(R.id.profile_name)).setText("work");
		screen.findViewById(R.id.profile_add).performClick();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.setItemChecked(1, true);
		first.pause().stop().destroy();

		SettingsProfileActivity second = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
		ListView again = (ListView) second.findViewById(android.R.id.list);
		assertEquals("work", again.getAdapter().getItem(again.getCheckedItemPosition()));
		assertEquals(2, again.getAdapter().getCount());

		// the name of a listed profile, added again: no second row, and the active profile stays active
		((EditText) second.findViewById(R.id.profile_name)).setText("work");
		second.findViewById(R.id.profile_add).performClick();
		assertEquals(2, again.getAdapter().getCount());
		assertEquals("work", new SettingsProfileStorage().getCurrentProfileName(second));
	}
}
