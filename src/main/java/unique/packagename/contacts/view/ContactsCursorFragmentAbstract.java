/*
 * Shows a contact list fed by two cursor loaders and, depending on the pick mode, either opens
 * contact details or returns a chosen contact or phone number to the host activity. Subclasses
 * supply the search query object and the layout. The query holds the filter type, group and search
 * text, and builds both loaders, whose cursors go to the shared adapter. Setup runs in order:
 * onCreate reads arguments and saved state, onCreateView inflates the layout, registers a contacts
 * observer and starts the buddy-name loader, and onActivityCreated attaches the adapter and starts
 * the list loader through changePage. Filter buttons and the search field change the query and
 * reload the list, and the options menu can start an add-contact flow or a manual sync whose
 * outcome arrives by broadcast.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.contacts.ContactMode;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Subclasses must provide getContactsQuery and getLayoutId, and the layout must contain the
 * empty-list text view, the three filter buttons and the bottom bar looked up in onCreateView.
 */
public abstract class ContactsCursorFragmentAbstract extends VippieListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, IFilterFragment {

    /**
     * Optional callback the host activity may implement to receive a contact picked in
     * PICK_CONTACT_ID mode, instead of getting it as an activity result.
     */
    public static interface IContactNumberChoose {
        void onContactChosen(long contactId, String lookupKey);
    }

    /**
     * Optional callback for the host activity in the phone-picking modes; if the activity does not
     * implement it, the chosen SipUri is returned in the result Intent instead.
     */
    public static interface IPhoneNumberChoose {
        void onPhoneChosen(SipUri uri, boolean fromSearchView, Contact contact);
    }

    /**
     * Extra key under which handlePhoneNumber puts the chosen SipUri in the result Intent.
     */
    public static final String KEY_URI = "uri";

    private static final String TAG = "ContactsCursorFragmentA";

    /**
     * Key under which the selected list position is saved.
     */
    protected static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.example.android.contactslist.ui.SELECTED_ITEM";

    /**
     * Argument key holding a ContactsFilter ordinal; ALL is used when the key is absent.
     */
    protected static final String P_FILTER_TYPE = "type";
    /**
     * How to pick contact
     */
    protected static final String P_MODE = "mode";

    /**
     * Argument key; when arguments exist but lack this key, filter changes are allowed.
     */
    protected static final String P_IS_TYPE_CHANGE_ALLOWED = "isTypeChangeAllowed";

    private static final int REQUEST_CODE_ADD_CONTACT = 0;

    private ImageButton mAll;
    /**
     * Built by the subclass in onCreate; it carries the filter type, group and search text and
     * creates the cursor loaders, so it must exist before any loader is started.
     */
    public ContactsSearchQuery mQueryParams;
    /**
     * No code in this class assigns it, so it must be set before onActivityCreated attaches it and
     * before either loader delivers a cursor.
     */
    public ContactsBaseCursorAdapter mAdapter;
    /**
     * Restored from saved state in onCreate, otherwise 0.
     */
    protected int mPreviouslySelectedSearchItem = 0;

    /**
     * Decides what a row click does in onItemClick, whether the add menu item is shown and whether
     * the list allows multiple choice.
     */
    protected ContactMode mPickMode = ContactMode.NORMAL;
    private ImageButton mBuddy;
    private ImageButton mFavorite;

    /**
     * Kept so onCreateView can drop the previous registration when the view is rebuilt, and
     * onDestroy can unregister it.
     */
    private ContentObserver contactsContentObserver;

    /**
     * Set when the add-contact action starts; onActivityResult passes it results for request code
     * 11 only when it is non-null.
     */
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    /**
     * Refreshes the list rows whenever the contacts provider reports a change; the Handler passed
     * in decides which thread onChange runs on.
     */
    class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only redraws rows from the current cursor; no loader is restarted.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Non-null only while a manual sync result is awaited; while set, another sync request is not
     * sent.
     */
    private ContactSyncStateReceiver contactsSyncBroadcastReceiver;
    protected TextView emptyView;

    /**
     * Stays false when the fragment has no arguments, which hides the bottom bar; with arguments
     * but no key it becomes true.
     */
    protected boolean mIsTypeChangeAllowed;

    /**
     * Empty constructor
     */
    public ContactsCursorFragmentAbstract() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because the argument and saved-state steps below write into this
        // object.
        mQueryParams = getContactsQuery();

        if (getArguments() != null) {
            // Ordinals are mapped back through values(), so reordering ContactsFilter or
            // ContactMode changes what stored arguments mean, and an out-of-range ordinal
            // throws ArrayIndexOutOfBoundsException.
            mQueryParams.setType(ContactsFilter.values()[getArguments().getInt(P_FILTER_TYPE, ContactsFilter.ALL.ordinal())]);
            mPickMode = ContactMode.values()[getArguments().getInt(P_MODE, ContactMode.NORMAL.ordinal())];
            mIsTypeChangeAllowed = getArguments().getBoolean(P_IS_TYPE_CHANGE_ALLOWED, true);
        }

        // Without this, onCreateOptionsMenu is not called, and the search field and the add and
        // sync items would be missing.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The query is only saved when non-empty, so on restore this is either null or a
            // non-empty string.
            mQueryParams.setTextQuery(savedInstanceState.getString("query"));
            // Saved only together with a non-empty query, so otherwise this falls back to 0.
            mPreviouslySelectedSearchItem = savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // emptyView was looked up in onCreateView, which runs before this method.
        getListView().setEmptyView(emptyView);

        // Setup pause on scroll listener for image loader
        getListView().setOnScrollListener(
                new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        // Only PICK_MULTIPLE_VIPPIE_NUMBER enables multiple selection; other modes leave the
        // choice mode unchanged.
        if (ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER.equals(mPickMode)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        // The adapter is attached only here, so the field must already hold it.
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        // changePage also restarts loader 1, so it runs whether or not a position was saved.
        changePage(mQueryParams.getType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(getLayoutId(), container, false);
        emptyView = (TextView) view.findViewById(R.id.empty_list);

        mBuddy = (ImageButton) view.findViewById(R.id.contacts_filter_vippie);
        mAll = (ImageButton) view.findViewById(R.id.contacts_filter_all);
        mFavorite = (ImageButton) view.findViewById(R.id.contacts_filter_favorites);

        // Hides the filter buttons, so the filter chosen through the arguments cannot be changed
        // by the user.
        if (!mIsTypeChangeAllowed) {
            View bottomBar = view.findViewById(R.id.bottom_bar);
            bottomBar.setVisibility(View.GONE);
        }

        // Must run after the three buttons are looked up above, since the listeners are set on
        // them.
        setBottomOnClickListeners();

        if (contactsContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
        }
        // Goes through the public factory so a subclass can supply a different observer.
        contactsContentObserver = getContactChangeObserver();
        // Registered here and unregistered when the view is recreated or in onDestroy; true means
        // changes under any child URI of Contacts also trigger onChange.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);

        // Initializes the buddy names loader
        getLoaderManager().restartLoader(10, null, this);

        return view;
    }

    /**
     * Each button switches the filter through changePage, which also reloads the list.
     */
    private void setBottomOnClickListeners() {
        mBuddy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(ContactsFilter.BUDDY);
            }
        });

        mAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(ContactsFilter.ALL);
            }
        });

        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(ContactsFilter.FAVORITE);
            }
        });
    }

    /**
     * Sets the filter on the query, marks one of the three buttons as selected and reloads the
     * list. ALL and FAVORITE also clear any group choice, while BUDDY keeps the current group. Any
     * other filter value changes no button but still reloads. It is called from onActivityCreated,
     * so the buttons looked up in onCreateView must exist by then.
     */
    public void changePage(ContactsFilter filterType) {
        mQueryParams.setType(filterType);
        switch (filterType) {
            case BUDDY:
                mBuddy.setSelected(true);
                mFavorite.setSelected(false);
                mAll.setSelected(false);
                break;
            case ALL:
                mQueryParams.changeGroupTo(null);
                mBuddy.setSelected(false);
                mFavorite.setSelected(false);
                mAll.setSelected(true);
                break;
            case FAVORITE:
                mQueryParams.changeGroupTo(null);
                mBuddy.setSelected(false);
                mFavorite.setSelected(true);
                mAll.setSelected(false);
                break;
            default:
                break;
        }

        // Restarts the contacts list loader
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved for an empty query, so in that case the selected position is not kept
        // either.
        if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
            // Saves the current search string
            outState.putString("query", mQueryParams.getTextQuery());

            // If there is a valid list item selection, save its position
            // Note that the list selection is expected to be in single-choice
            // mode.
            if (isAdded() && getView() != null) {
                // The view check guards getListView, which needs the fragment's view.
                outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView().getCheckedItemPosition());
            }
        }
    }

    /**
     * Returns null for an unknown id after logging it. Both loaders are built from mQueryParams
     * when created, so later changes to it only apply after a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        // 1: contacts list loader, 10: buddy names loader
        if (id == 1) {
            cursorLoader = mQueryParams.getCursorLoader(getActivity());
        } else if (id == 10) {
            cursorLoader = mQueryParams.getBuddyMapCursorLoader(getActivity());
        } else {
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }

        return cursorLoader;
    }

    // Called when the Loader has finished loading its data.

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // List rows come from loader 1, while loader 10 supplies a separate buddy map that is
        // handed to the adapter on its own.
        if (loader.getId() == 1) {
            mAdapter.changeCursor(data);
        } else if (loader.getId() == 10) {
            mAdapter.swapBuddyMapCursor(data);
        }
    }

    // Called when the last Cursor provided to onLoadFinished()
    // above is about to be closed. We need to make sure
    // we are no longer using it.

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the list cursor is dropped here; the buddy map cursor stays with the adapter.
        if (loader.getId() == 1) {
            mAdapter.changeCursor(null);
        }
    }

    protected abstract ContactsSearchQuery getContactsQuery();

    protected abstract int getLayoutId();

    /**
     * Title for this fragment, read from string resources.
     */
    @Override
    public String getName(Context context) {
        return context.getString(R.string.contacts_title);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The add, add-from-search and sync items come from this menu resource, and
        // setOptionsItemVisibility needs all three ids to exist in it.
        inflater.inflate(R.menu.search_contact, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Adding a contact is offered only in NORMAL mode, not while picking.
        if (mPickMode.equals(ContactMode.NORMAL))
            menu.findItem(R.id.action_add).setVisible(true);

        customizeSearchView(searchView);
        searchView.setQueryHint(getString(R.string.contacts_search_hint));
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            // Returning false leaves submission to the SearchView's default handling; filtering
            // happens on each text change instead.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke runs filter with the full current text.
                filter(newText);
                return true;
            }            
        });
        
        // Re-expands the search field when a restored query exists. This happens before the expand
        // listener below is attached, so that listener does not run for it.
        if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
            MenuItemCompat.expandActionView(searchItem);
        }

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setOptionsItemVisibility(menu, false);

                return true;
            }

            // Shows the three items again and then rebuilds the menu, so onCreateOptionsMenu runs
            // again and applies the mode check for the add item.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setOptionsItemVisibility(menu, true);
                getActivity().invalidateOptionsMenu();

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Finds the SearchView's inner text field and plate by the support library ids and restyles
     * them; the cast expects the text field to be a SearchAutoComplete.
     */
    private void customizeSearchView(SearchView searchView) {
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(R.color.search_text_hint));
        searchEditText.setTextColor(getResources().getColor(R.color.search_text));

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.textfield_default_holo_dark);
    }

    /**
     * Hides or shows add, add-from-search and sync together while the search field is expanded or
     * collapsed.
     */
    final void setOptionsItemVisibility(final Menu menu, final boolean visibility) {
        menu.findItem(R.id.action_add).setVisible(visibility);
        menu.findItem(R.id.action_add_search).setVisible(visibility);
        menu.findItem(R.id.action_contact_sync).setVisible(visibility);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                showAddContactActivity();
                break;
            case R.id.action_contact_sync:
                // A second tap while a sync is pending does nothing, so at most one receiver and
                // one request exist at a time.
                if (contactsSyncBroadcastReceiver == null) {
                    contactsSyncBroadcastReceiver = new ContactSyncStateReceiver();
                    getActivity().registerReceiver(contactsSyncBroadcastReceiver, new IntentFilter("com.jalvatra.vippie2.CONTACTS_SYNC"));
                    Bundle extras = new Bundle();
                    // Manual and expedited flags ask the sync framework to run the sync now rather
                    // than on its own schedule.
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(Authenticator.getAccount(getContext()), ContactsContract.AUTHORITY, extras);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddContactActivity() {
        // Keeps the returned handler so onActivityResult can pass it the add-contact result.
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
    }

    /**
     * Waits for the sync broadcast, whose string extra has the same name as the action and carries
     * the outcome.
     */
    class ContactSyncStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra = intent.getStringExtra("com.jalvatra.vippie2.CONTACTS_SYNC");
            // Only ok and fail end the wait; any other value leaves the receiver registered and
            // the sync still marked as pending.
            switch (stringExtra) {
                case "ok":
                    Toast.makeText(getContext(), R.string.contact_action_sync_done, Toast.LENGTH_LONG).show();
                    unregisterContactSyncReceiver();
                    break;
                case "fail":
                    Toast.makeText(getContext(), R.string.contact_action_sync_failed, Toast.LENGTH_LONG).show();
                    unregisterContactSyncReceiver();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The cast expects the adapter to return its cursor positioned on the clicked row, as a
        // cursor adapter does.
        final Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
        // Cursor column 0 holds the contact id, column 6 the lookup key
        switch (mPickMode) {
            case PICK_CONTACT:
                handlePickContact(cursor);
                break;
            // Prefers the activity callback; otherwise it returns the id and lookup key as the
            // activity result and closes the activity.
            case PICK_CONTACT_ID:
                long contactId = cursor.getLong(0);
                String lookupKey = cursor.getString(6);

                if (getActivity() instanceof IContactNumberChoose) {
                    ((IContactNumberChoose) getActivity()).onContactChosen(contactId, lookupKey);
                } else {
                    Intent intentResult = new Intent();
                    intentResult.putExtra("contact_id", contactId);
                    intentResult.putExtra("contact_lookup_key", lookupKey);

                    Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK, intentResult);
                    activity.finish();
                }
                break;
            // All three phone modes share one path, which may first show a number chooser.
            case PICK_PHONE_NUMBER:
            case PICK_PHONE_NUMBER_FOR_TELL:
            case PICK_PHONE_NUMBER_FOR_TELL_SMS:
                handleContactPick(cursor.getLong(0));
                break;
            // Share mode ignores row clicks.
            case PICK_PHONE_NUMBER_FOR_SHARE:
                break;
            default:
                // NORMAL and any mode not listed above open the contact details screen.
                contactDetails(cursor.getLong(0), cursor.getString(6));
        }
    }

    /**
     * Uses the same result extras as the PICK_CONTACT_ID fallback, but never tries the activity
     * callback.
     */
    private void handlePickContact(final Cursor cursor) {
        Intent intentResult = new Intent();
        long contactId = cursor.getLong(0);
        String lookupKey = cursor.getString(6);
        intentResult.putExtra("contact_id", contactId);
        intentResult.putExtra("contact_lookup_key", lookupKey);

        this.getActivity().setResult(Activity.RESULT_OK, intentResult);
        this.getActivity().finish();
    }

    /**
     * Opens ContactInfoActivity for the contact without waiting for a result.
     */
    private void contactDetails(long contactId, String lookupKey) {
        Intent contactInfoIntent = new Intent(getActivity(), ContactInfoActivity.class);

        contactInfoIntent.putExtra("EXTRA_CONTACT_ID", contactId);
        contactInfoIntent.putExtra("EXTRA_LOOKUP_KEY", lookupKey);

        startActivity(contactInfoIntent);
    }

    /**
     * Loads the full contact by id; with more than one phone the user chooses in a dialog,
     * otherwise the first phone is used directly after a cast to SipUri.
     */
    private void handleContactPick(long contactId) {
        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

        if (contact.getPhones().size() > 1) {
            selectAndHandlePhoneNumber(getActivity(), contact);
        } else {
            handlePhoneNumber((SipUri) contact.getPhones().iterator().next(), contact);
        }
    }

    /**
     * Builds one label per phone from its type label, a space and the number, so label Home with
     * number 123 becomes Home 123. The tapped index is looked up in getPhoneList, so that list
     * must follow the same order as getPhones for the right number to be returned.
     */
    private void selectAndHandlePhoneNumber(final Context context, final Contact contact) {
        List<String> labelNumberList = new ArrayList<String>();

        for (Phone phone : contact.getPhones()) {
            StringBuilder numberTypeWithNumber = new StringBuilder();
            numberTypeWithNumber.append(phone.getTypeLabel(context));
            numberTypeWithNumber.append(" ");
            numberTypeWithNumber.append(phone.getNumber());

            labelNumberList.add(numberTypeWithNumber.toString());
        }

        String[] contactPhoneNumbers = labelNumberList.toArray(new String[labelNumberList.size()]);
        
        VippieApplication.showContactNumbersDialog(context, contact.getDisplayName(), contactPhoneNumbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SipUri sipUri = contact.getPhoneList().get(which);
                handlePhoneNumber(sipUri, contact);
                dialog.dismiss();
            }
        });
    }

    /**
     * Protected so subclasses can change what happens with a chosen number; this class always
     * passes fromSearchView as false. Without the callback, the uri is returned under KEY_URI and
     * the activity finishes.
     */
    protected void handlePhoneNumber(SipUri sipUri, Contact contact) {
        if (getActivity() instanceof IPhoneNumberChoose) {
            ((IPhoneNumberChoose) getActivity()).onPhoneChosen(sipUri, false, contact);
        } else {
            Intent intentResult = new Intent();
            intentResult.putExtra(KEY_URI, sipUri);
            getActivity().setResult(Activity.RESULT_OK, intentResult);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                // Result of the add contact action
                case 11:
                    // Null when no add action has started in this fragment instance, for example
                    // after it was recreated.
                    if (mPhoneBookActionsHandler != null) {
                        mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
                    }
                    break;
                // Any other successful result is passed through unchanged as the host activity's
                // result, and the activity closes.
                default:
                    Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                    break;
            }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A sync result broadcast sent after this point is not received, and the next sync tap can
        // start a new request.
        unregisterContactSyncReceiver();
    }

    @Override
    public void onDestroy() {
        // Ends the observer registration made in onCreateView.
        getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
        super.onDestroy();
    }

    /**
     * The Handler binds to the calling thread, the UI thread when called from onCreateView, so
     * onChange runs there and can touch the adapter.
     */
    public ContentObserver getContactChangeObserver() {
        return new ContactsContentObserver(new Handler());
    }

    /**
     * The null check makes repeated calls do nothing, so both onStop and the receiver can call it.
     */
    final void unregisterContactSyncReceiver() {
        if (contactsSyncBroadcastReceiver != null) {
            getActivity().unregisterReceiver(contactsSyncBroadcastReceiver);
            contactsSyncBroadcastReceiver = null;
        }
    }
}
