/*
 * Builds the Intents that launch a contact-list screen and, on creation, turns their extras back
 * into a list fragment. The factory methods store a ContactsFilter ordinal under "type" and a
 * ContactMode ordinal under "mode". getFragment reads both back and picks a multiple-choice
 * fragment only for PICK_MULTIPLE_VIPPIE_NUMBER, and a plain list fragment otherwise. Because the
 * mode key matches ContactMode's own key, ContactMode.getModeFromIntent can read the same extra.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;

/**
 *
 * Wrapper for {@link unique.packagename.contacts.view.ContactsListFragment}.
 *
 */
public class ContactsFragmentActivity extends InnerActivity {
    protected static final String P_MODE = "mode";
    protected static final String P_FILTER_TYPE = "type";
    public static final String EXTRA_FOR_RESULT_CONTACT_ID = "contact_id";
    public static final String EXTRA_FOR_RESULT_LOOKUP_KEY = "contact_lookup_key";

    /**
     * Produces the same extras as newInstance with the mode fixed to PICK_MULTIPLE_VIPPIE_NUMBER.
     */
    public static Intent newMutliChooserContacts(Context context, ContactsFilter contactType) {
        Intent i = new Intent(context, ContactsFragmentActivity.class);
        // Enums travel as ordinals, so ContactsFilter and ContactMode must keep their constant
        // order between writing and reading the intent.
        i.putExtra(P_FILTER_TYPE, contactType.ordinal());
        i.putExtra(P_MODE, ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
        return i;
    }

    /**
     * Created intent using supplied context and mode
     *
     * @param mode - required by ContactsListFragment to show the list properly
     * @return Intent for launching this activity
     */
    public static Intent newInstance(Context context, ContactMode mode, ContactsFilter contactType) {
        Intent i = new Intent(context, ContactsFragmentActivity.class);
        i.putExtra(P_FILTER_TYPE, contactType.ordinal());
        i.putExtra(P_MODE, mode.ordinal());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, and lets the window resize when
        // the keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public Fragment getFragment() {
        ContactsCursorFragmentAbstract contactListFragment;
        if (getIntent() != null) {
            // Missing extras fall back to ALL and NORMAL; a stored ordinal beyond an enum's size
            // throws from the array index.
            ContactsFilter type = ContactsFilter.values()[getIntent().getIntExtra(P_FILTER_TYPE,
                    ContactsFilter.ALL.ordinal())];
            ContactMode mode = ContactMode.values()[getIntent().getIntExtra(P_MODE,
                    ContactMode.NORMAL.ordinal())];
            switch(mode) {
                case PICK_MULTIPLE_VIPPIE_NUMBER:
                    contactListFragment = ContactsMultipleChoiceFragment.newInstance(type, mode);
                    break;
                default:
                    // Every other mode, including NORMAL and all the single-pick modes, gets the
                    // single-choice list with false as the last argument.
                    contactListFragment = ContactsListFragment.newInstance(type, mode, false);
                    break;
            }

        } else {
            // Without any launch intent the list falls back to all contacts in NORMAL mode,
            // passing true where the intent path passes false.
            contactListFragment = ContactsListFragment.newInstance(ContactsFilter.ALL,
                    ContactMode.NORMAL, true);
        }
        return contactListFragment;
    }
}
