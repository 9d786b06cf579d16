/*
 * Builds a single-choice list of up to two entries, the registration number and the profile user
 * name, each only when not empty, with the stored display name checked. A tap stores the chosen
 * entry under the display-name key, commits, returns RESULT_OK with the entry as the result
 * intent's action, and closes the screen.
 */
package unique.packagename.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvatra.settings.Settings;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * The user's own numbers: the registered phone number and the user id. The one picked becomes the
 * display name (caller id); it is stored and also handed back as the result intent's action.
 */
public class UserDidNumberActivity extends VippieActionBarActivity {

	private static final String KEY_DISPLAY_NAME = "settings_key_display_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Settings settings = VippieApplication.getSettings();
		// Capacity two matches the at most two entries; either may be missing, so the list can be
		// empty.
		final List<String> numbers = new ArrayList<>(2);
		if (!TextUtils.isEmpty(settings.getRegistrationNumber())) {
			numbers.add(settings.getRegistrationNumber());
		}
		if (!TextUtils.isEmpty(MyProfileProvider.getProfile().getUserName())) {
			numbers.add(MyProfileProvider.getProfile().getUserName());
		}

		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, numbers));
		// indexOf gives -1 when the stored display name is neither entry, so no shown row matches
		// it.
		list.setItemChecked(numbers.indexOf(settings.getEditor().get(KEY_DISPLAY_NAME).getValue()), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String displayName = numbers.get(position);
				final SettingsEditor editor = settings.getEditor();
				editor.setSetting(KEY_DISPLAY_NAME, displayName);
				// Committed before finishing, so the choice is stored by the time the caller reads
				// the result.
				editor.commit();
				setResult(RESULT_OK, new Intent(displayName));
				finish();
			}
		});
		setContentView(list);
	}

	@Override
	public String getName() {
		return getString(R.string.did_my_numbers);
	}
}
