/*
 * Lets the user tick several contacts and hand them back. onCreate reads ids from the activity
 * intent's "contacts" extra as contacts to exclude, and builds an adapter with checkable rows.
 * onItemClick mirrors each row's checked state into mCheckedItems, and onLoadFinished restores
 * those checks after each reload. A click on the invite container turns the ids into contacts. It
 * gives them to an OnMultipleChoiceListener activity or, failing that, returns them as the
 * activity result and finishes.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;

public class ContactsMultipleChoiceFragment extends ContactsCursorFragmentAbstract {
	public static final String KEY_MULTIPLE_CONTACTS_EXTRA = "key_multiple_contacts_picked";
	private static final String TAG = "ContactsMultipleC";
	/**
	 * Ids of ticked contacts, kept apart from the list view so they outlive reloads and filtering.
	 */
	Set<Long> mCheckedItems = new HashSet<Long>();
	public static final String INTENT_EXTRA_CONTACTS = "contacts";

	/** Creates new instance of fragment */
	public static ContactsMultipleChoiceFragment newInstance(ContactsFilter type, ContactMode mode) {
		ContactsMultipleChoiceFragment multipleChoiceFragment = new ContactsMultipleChoiceFragment();
		Bundle data = new Bundle();
		data.putInt("type", type.ordinal());
		data.putInt("mode", mode.ordinal());

		multipleChoiceFragment.setArguments(data);
		return multipleChoiceFragment;
	}

	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        /* obtain and prepare the query */
		Intent activityIntent = getActivity().getIntent();
		if (activityIntent != null) {
			if (activityIntent.hasExtra(INTENT_EXTRA_CONTACTS)) {
				// These ids become the NOT IN placeholders of ContactsSearchQuery, which keeps
				// those contacts out of the list on the loaders that use getSelection.
				mQueryParams.setExcludedContactIds(activityIntent.getStringArrayExtra(INTENT_EXTRA_CONTACTS));
			}
		}

		// setup cursor adapter
		mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode, R.layout.contacts_multiple_choice_row);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_multiple_choice_fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The bottom bar is hidden, which leaves the invite container as the confirm action.
		v.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		v.findViewById(R.id.contacts_invite_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each id is fetched through the DAO at confirm time. With nothing ticked, the
				// list is empty but is still delivered.
				final ArrayList<Contact> checkedContacts = new ArrayList<>(mCheckedItems.size());
				for (long id : mCheckedItems) {
					Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(id);
					checkedContacts.add(contact);
				}
				// A listener activity handles the list itself and is not finished here. Otherwise
				// the list goes back as RESULT_OK under KEY_MULTIPLE_CONTACTS_EXTRA.
				if (getActivity() instanceof OnMultipleChoiceListener) {
					((OnMultipleChoiceListener) getActivity()).onContactsChosen(checkedContacts);
				} else {
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(KEY_MULTIPLE_CONTACTS_EXTRA, checkedContacts);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});
		setActionBarTitle(R.string.contacts_invite_title);
		return v;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		if (!mCheckedItems.isEmpty()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mCheckedItems.contains(mAdapter.getItemId(i))) {
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// Reads the row's own checked state, so the set follows what the ListView shows; rows that
		// are not Checkable change nothing.
		if (v instanceof Checkable) {
			if (((Checkable) v).isChecked()) {
				mCheckedItems.add(id);
			} else {
				mCheckedItems.remove(id);
			}
		}
	}

	@Override
	public void filter(String searchQuery) {
		if (isAdded()) {
			// Unlike the list fragment, filtering here has no footer step.
			mQueryParams.setTextQuery(TextUtils.isEmpty(searchQuery) ? null : searchQuery);
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	/**
	 * An activity implementing this receives the chosen contacts directly instead of through a
	 * result intent.
	 */
	public interface OnMultipleChoiceListener {
		public void onContactsChosen(ArrayList<Contact> contacts);
	}
}
