/*
 * Shows the contacts list and changes its behaviour by the pick mode read from arguments.
 * newInstance packs the filter, mode and type-change flag into arguments. onCreate builds the
 * cursor adapter from the query parameters, and onCreateView sets up the add button and action bar
 * title. filter stores the search text and restarts loader 1; in PICK_PHONE_NUMBER mode it also
 * shows a footer for calling a typed number. In PICK_MULTIPLE_VIPPIE_NUMBER mode clicks toggle ids
 * in mCheckedItems, onLoadFinished re-checks those rows after each reload, and getCheckedContacts
 * turns the ids into contacts.
 */
package unique.packagename.contacts.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.registration.PhoneNumberUtil;

public class ContactsListFragment extends ContactsCursorFragmentAbstract {
	private FloatingActionButton mAddContactFab;
	/**
	 * Contact ids selected in PICK_MULTIPLE_VIPPIE_NUMBER mode, kept apart from the ListView so
	 * the choice outlives cursor reloads and filtering.
	 */
	private Set<Long> mCheckedItems = new HashSet<Long>();
	/**
	 * Non-null only while a footer is attached to the list view; handleFooterForPhoneNumbers adds
	 * it and removes it.
	 */
	ListFragmentFooter mFooterView;

	/** Creates new instance of fragment */
	public static ContactsListFragment newInstance(ContactsFilter type, ContactMode mode, boolean isTypeChangeAllowed) {
		ContactsListFragment contactsListFragment = new ContactsListFragment();
		Bundle data = new Bundle();
		// Enums are stored by ordinal, so reordering ContactsFilter or ContactMode changes
		// what existing arguments mean.
		data.putInt("type", type.ordinal());
		data.putInt("mode", mode.ordinal());
		data.putBoolean("isTypeChangeAllowed", isTypeChangeAllowed);

		contactsListFragment.setArguments(data);
		return contactsListFragment;
	}

	/**
	 * Defaults to NORMAL mode with type changes allowed.
	 */
	public static ContactsListFragment newInstance(ContactsFilter type) {
		return newInstance(type, ContactMode.NORMAL, true);
	}

	public static ContactsListFragment newInstance(ContactMode mode) {
		return newInstance(ContactsFilter.ALL, mode, true);
	}

	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup cursor adapter
		mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode, R.layout.contacts_list_row);
	}

	private void handleFooterForPhoneNumbers(String text) {
		// The footer shows only for text of at least three characters that PhoneNumberUtil accepts
		// as a number. For example, "12" or "Anna" removes it, while "123456" shows it.
		if (text != null && text.length() >= 3 && PhoneNumberUtil.isPhoneNumber(text)) {
			// One footer is reused and only its text is updated, so repeated typing does not stack
			// footers.
			if (mFooterView == null) {
				mFooterView = new ListFragmentFooter(getContext());
				mFooterView.changeText(text);

				mFooterView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the footer's text at click time rather than the text it was
						// created with, since later queries update it.
						SipUri uri = new SipUri(mFooterView.getText(), "", mFooterView.getText(), ""); //NON-NLS
						uri.setExternal(true);
						handlePhoneNumber(uri, null);
					}
				});
				getListView().addFooterView(mFooterView);
			} else
				mFooterView.changeText(text);

		} else
			//remove footer
			if (mFooterView != null) {
				getListView().removeFooterView(mFooterView);
				mFooterView = null;
			}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_list_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mAddContactFab = (FloatingActionButton) v.findViewById(R.id.contacts_add_fab);

		// Only NORMAL mode can add contacts; every pick mode hides the button.
		if (mPickMode == ContactMode.NORMAL) {
			mAddContactFab.setVisibility(View.VISIBLE);
			mAddContactFab.setOnClickListener(getAddContactListener());
		} else {
			mAddContactFab.setVisibility(View.GONE);
		}
		setupActivityTitle();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The context menu is registered only in NORMAL mode, so pick modes get no long-press
		// actions.
		if (mPickMode == ContactMode.NORMAL) {
			registerForContextMenu(getListView());
		}
	}

	private View.OnClickListener getAddContactListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addContactActivity = new Intent(getActivity(), AddContactActivity.class);
				startActivity(addContactActivity);
			}
		};
	}

	private void setupActivityTitle() {
		switch (mPickMode) {
			case PICK_PHONE_NUMBER_FOR_SHARE:
				setActionBarTitle(R.string.vippie_share);
				break;
			case PICK_PHONE_NUMBER_FOR_TELL_SMS:
				setActionBarTitle(R.string.more_tell_friends);
				break;
			case PICK_PHONE_NUMBER_FOR_TELL:
				setActionBarTitle(R.string.tell_who_invites_you);
				break;
			default:
				setActionBarTitle(R.string.contacts_title);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		if (mPickMode == ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
			// Toggles the id: a second click on the same id deselects it.
			if (mCheckedItems.contains(id)) {
				mCheckedItems.remove(id);
			} else {
				mCheckedItems.add(id);
			}
			// The activity is told of each change only if it implements the listener; it can then
			// call getCheckedCount.
			if (getActivity() instanceof ItemSelectionChangeListener) {
				((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
			}
		} else {
			super.onItemClick(adapter, v, position, id);
		}
	}

	public int getCheckedCount() {
		// This counts the stored selection in mCheckedItems, not the ListView's checked rows.
		return mCheckedItems.size();
	}

	public List<Contact> getCheckedContacts() {
		List<Contact> result = new ArrayList<Contact>();
		// Makes one DAO lookup per id, and the result follows HashSet order, not list order.
		for(long contactId : mCheckedItems) {
			Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
			result.add(contact);
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		// A new cursor reapplies checks by matching each row's id against mCheckedItems. For
		// example, with ids {7} and row 3 holding id 7, position 3 is checked.
		if (mPickMode == ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER && !mCheckedItems.isEmpty()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mCheckedItems.contains(mAdapter.getItemId(i))) {
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void filter(String searchQuery) {
		if (isAdded()) {
			// An empty or null search becomes a null text query, which makes the loaders use the
			// unfiltered contacts URI.
			mQueryParams.setTextQuery(!TextUtils.isEmpty(searchQuery) ? searchQuery : null);
			// Restarts loader 1 with this fragment as callbacks, so onLoadFinished runs again with
			// the new cursor.
			getLoaderManager().restartLoader(1, null, this);
			postQueryToFooter(searchQuery);
		}
	}

	private void postQueryToFooter(String searchQuery) {
		// Only PICK_PHONE_NUMBER mode uses the number footer; other modes leave it untouched.
		switch (mPickMode) {
			case PICK_PHONE_NUMBER:
				handleFooterForPhoneNumbers(searchQuery);
			break;
		}
	}
}
