/*
 * Lists stored settings profiles as a single-choice list, where the checked row marks the profile
 * to use. Names are read from SettingsProfileStorage when the view is built. The add button
 * appends a new name, and the context menu deletes rows that are not checked. Switching is
 * deferred until the view is destroyed: the checked name is compared with the current one, and
 * changeProfileTo runs only if they differ.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Map;

import unique.packagename.VippieListFragment;

public class SettingsProfileFragment extends VippieListFragment {

	private static final int MENU_ITEM_DELETE = 0;

	SettingsProfileStorage profileStorage;
	EditText profileNameEdit;
	private View profileAddBtn;
	ArrayAdapter<String> adapter;

	@Override
	public String getName(Context context) {
		return context.getString(R.string.settings_profiles);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_activity, container, false);

		profileNameEdit = (EditText) view.findViewById(R.id.profile_name);
		profileAddBtn = view.findViewById(R.id.profile_add);
		profileAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String profileName = profileNameEdit.getText().toString();
				// Empty names and names already in the adapter are ignored, because getPosition
				// returns -1 only for absent items, so no duplicate profile key is written.
				if (!TextUtils.isEmpty(profileName) && adapter.getPosition(profileName) < 0) {
					profileStorage.addNewProfile(getActivity(), profileName);
					adapter.add(profileName);
					profileNameEdit.setText("");
				}
			}
		});
		// Created after the listener is attached, which is fine because the listener only runs on
		// a click after this method returns.
		profileStorage = new SettingsProfileStorage();
		Map<String, ?> profiles = profileStorage.getAllProfiles(getActivity());
		ArrayList<String> profileList = new ArrayList<String>(profiles.keySet());

		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, profileList);
		setListAdapter(adapter);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(getListView());
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Runs after onCreateView, so profileStorage and adapter are already set when the current
		// profile's row is checked.
		String currentProfileName = profileStorage.getCurrentProfileName(getActivity());
		getListView().setItemChecked(adapter.getPosition(currentProfileName), true);
	}

	@Override
	public void onDestroyView() {
		String currentProfileName = profileStorage.getCurrentProfileName(getActivity());
		String selectedProfileName = adapter.getItem(getListView().getCheckedItemPosition());
		// Profiles are compared by name, so leaving the screen with the current profile still
		// checked writes nothing.
		if (!currentProfileName.equals(selectedProfileName)) {
			profileStorage.changeProfileTo(getActivity(), selectedProfileName);
		}

		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE: {
			// The checked row is the profile that will be applied on leaving, so deleting it is
			// refused; the test uses the list's checked position, not the stored current profile.
			if (getListView().getCheckedItemPosition() != info.position) {
				String profileName = adapter.getItem(info.position);
				profileStorage.removeProfile(getActivity(), profileName);
				adapter.remove(profileName);
			} else {
				Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
			}
			// The delete item counts as handled both when it removes a profile and when it only
			// shows the toast.
			handled = true;
			break;
		}
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}
