/*
 * Lets the user type a search term, shows the matching users from a remote search in a list, and
 * opens contact details when a row is tapped. onCreateView wires the text box, the search button
 * and the list, and creates a UserSearch whose callback receives the results. performSearch checks
 * the term, clears the adapter and hands the term to UserSearch, which answers on other threads,
 * so showUserList and onUpdateView post every list change through mHandler. The adapter is shared
 * between the result path and the click handler, which reads the clicked FoundUser back out of it.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;

public class SearchContactFragment extends VippieFragment {


	private TextView mSearchBtn;

	private EditText mSearchText;

	private UserSearch mSearcher;

	ListView mSearchList;

	SearchListAdapter mSearchListAdapter;

	/**
	 * Built without a looper, so it binds to the thread that constructs the fragment; search
	 * callbacks arrive from other threads and use it to reach that thread before touching views.
	 */
	Handler mHandler = new Handler();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.search_contact_fragment, container, false);

		mSearchText = (EditText) view.findViewById(R.id.add_contact_search_box);
		mSearchText.setOnEditorActionListener(getEditorActionListener());

		TextView searchByBox = (TextView) view.findViewById(R.id.search_text);
		// The literal passed here fills the format argument of the description string resource.
		searchByBox.setText(getString(R.string.add_contact_search_description, "Vippie"));

		// With this type every row shows the user name on the first line and the full name, or a
		// fallback, on the second.
		mSearchListAdapter = new SearchListAdapter(getActivity(), SearchListAdapter.TYPE_VIPPIE_ID);

		mSearchList = (ListView) view.findViewById(R.id.search_results_list);
		mSearchList.setAdapter(mSearchListAdapter);
		mSearchList.setOnItemClickListener(getListItemClickListener());

		mSearchBtn = (TextView) view.findViewById(R.id.add_contact_search_button);
		mSearchBtn.setOnClickListener(getSearchButtonListener());

		// Results from this searcher come back through getSearcherCallback, whose methods post
		// into the list and adapter created above.
		mSearcher = new UserSearch(getSearcherCallback());

		return view;
	}

	@Override
	public String getName(Context context) {
		return getString(R.string.add_contact_search_tab);
	}

	private View.OnClickListener getSearchButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}

		};
	}

	private TextView.OnEditorActionListener getEditorActionListener() {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; other editor actions return
				// false so the system handles them as usual.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		};
	}

	private AdapterView.OnItemClickListener getListItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FoundUser result = (FoundUser) mSearchListAdapter.getItem(position);

				// Looks for a local contact stored with the found user's phone number.
				Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(result.getPhoneNumber(), false);

				Intent intent;
				// A missing contact becomes -1 so the single check below covers both no contact
				// and a non-positive id.
				long contactId = contact != null ? contact.getId() : -1;

				// A stored contact opens its own details screen; otherwise the screen is built
				// from the search result itself.
				if (contactId > 0) {
					intent = ContactInfoActivity.newInstance(getActivity(), contact);
				} else {
					intent = ContactInfoActivity.newInstance(getActivity(), result);
				}

				getActivity().startActivity(intent);

			}
		};
	}

	private IUserSearch getSearcherCallback() {
		return new IUserSearch() {

			// All four result callbacks just show the list; the search type only decides which of
			// them UserSearch calls.
			@Override
			public void onEmail(ArrayList<FoundUser> userList) {
				Log.d("SearchContactFragment onEmail()");
				showUserList(userList);
			}

			@Override
			public void onNumber(ArrayList<FoundUser> userList) {
				Log.d("SearchContactFragment onNumber()");
				showUserList(userList);

			}

			@Override
			public void onVippieId(ArrayList<FoundUser> userList) {
				Log.d("SearchContactFragment onVippieId()");
				showUserList(userList);
			}

			@Override
			public void onAllQueryUsersFound(ArrayList<FoundUser> userList) {
				Log.d("SearchContactFragment onAllQueryUsersFound()");
				showUserList(userList);
			}

			@Override
			public void onFoundUserAdd(FoundUser user) {
				Log.d("SearchContactFragment onFoundUserAdd()");
			}

			// Errors, which UserSearch raises for a missing or empty response, are only logged, so
			// the list stays as performSearch left it, cleared.
			@Override
			public void onError() {
				Log.d("SearchContactFragment onError()");
			}

			// UserSearch calls this after each avatar download; refreshing makes the adapter
			// rebuild rows and re-read thumbnail files. It is posted because it arrives from the
			// searcher's handler thread.
			@Override
			public void onUpdateView() {
				Log.d("SearchContactFragment onUpdateView()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSearchListAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onStart() {
				Log.d("SearchContactFragment onStart()");
			}

			@Override
			public void onEnd() {
				Log.d("SearchContactFragment onEnd()");
			}
		};
	}

	final void performSearch() {
		// Lower-cased before the length check, so "Abc" is searched as "abc".
		final String searchTerms = mSearchText.getText().toString().toLowerCase();
		// Terms shorter than three characters, empty ones included, only show a toast: "ab" is
		// rejected, "abc" is searched.
		if ((!(TextUtils.isEmpty(searchTerms))) && (searchTerms.length() >= 3)) {
			hideKeyboard();
			// The old results are emptied before the request starts, because the new answer
			// arrives later on another thread.
			mSearchListAdapter.clearAdapter();
			mSearcher.search(searchTerms);
		} else {
			Toast.makeText(getActivity(), R.string.add_min_char, Toast.LENGTH_LONG).show();
		}
	}

	private void hideKeyboard() {
		mSearchText.clearFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The text box's window token tells the input method which window's keyboard to hide.
		inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	final void showUserList(final ArrayList<FoundUser> list) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Log.d("SearchContactFragment showUserList() found list size: " + list.size());
				int size = list.size();
				// An empty result hides the list instead of showing an empty one, and the adapter
				// is not given the new list in that case.
				if (size <= 0) {
					mSearchList.setVisibility(View.GONE);
				} else {
					mSearchList.setVisibility(View.VISIBLE);
					// The adapter keeps this same list object, so a later clearAdapter empties the
					// list that UserSearch built.
					mSearchListAdapter.setEntries(list);
					mSearchListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

}
