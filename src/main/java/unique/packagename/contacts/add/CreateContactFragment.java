/*
 * Fragment for the create tab of the add contact pager; it only supplies the tab's name from
 * resources.
 */
package unique.packagename.contacts.add;

import android.content.Context;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieFragment;

public class CreateContactFragment extends VippieFragment {

	/**
	 * Tab in add contact activity.
	 */
	@Override
	public String getName(Context context) {
		return getString(R.string.add_contact_create_tab);
	}

}
