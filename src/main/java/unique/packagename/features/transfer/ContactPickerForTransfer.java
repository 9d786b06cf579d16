/*
 * Hosts a contacts list of buddies in pick mode and, when one is chosen, returns its contact id
 * under the "contactId" extra with an OK result, then closes.
 */
package unique.packagename.features.transfer;

import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;

public class ContactPickerForTransfer extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose {

    @Override
    public Fragment getFragment() {
        return ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactMode.PICK_CONTACT_ID, false);
    }

    @Override
    public void onContactChosen(long contactId, String lookupKey) {
        Intent contactPicked = new Intent();
        // Only the id is returned; the lookup key is dropped.
        contactPicked.putExtra("contactId", contactId);
        setResult(RESULT_OK, contactPicked);
        finish();
    }
}
