/*
 * Shows the rows of one EventTypeFilter in a list, loading them asynchronously through a
 * CursorLoader built from the filter's URI, projection, selection and arguments. The filter name,
 * and for attachment filters the number, travel in the fragment arguments set by newInstance. They
 * are read back in onCreateView before loader 0 starts. For file attachment filters a search box
 * narrows rows with a LIKE on data5 by restarting loader 0. Item clicks go to the adapter, to the
 * host's OnEventChosenListener, or open a conversation screen.
 */
package unique.packagename.messages.threads;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.VippieListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry.ViewHolder;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

public class EventsFragment extends VippieListFragment implements LoaderCallbacks<Cursor> {
	
	/**
	 * Holds the enum constant's name rather than the constant, so onCreateView restores it with
	 * EventTypeFilter.valueOf.
	 */
	protected static final String EXTRA_FILTER_BY_TYPE = "type";
    
	EventTypeFilter mFilterByType;
	/**
	 * Holds the current search text; onCreateLoader reads it to pick between the plain and the
	 * filtered query.
	 */
	EventsSearchQuery mQueryParams;
	private EventsAdapter mListAdapter;
    
    public static EventsFragment newInstance(EventTypeFilter filerType) {
    	
		EventsFragment f  = new EventsFragment();
    
		Bundle args = new Bundle();
		args.putString(EXTRA_FILTER_BY_TYPE, filerType.name());
        f.setArguments(args);
	    
		return f;
	}

    /**
     * Needed for the attachment filters, whose selection placeholder is filled from this number by
     * EventTypeFilter.getArgs.
     */
    public static EventsFragment newInstance(EventTypeFilter filerType, String number) {
	    	
		EventsFragment f  = new EventsFragment();
    
		Bundle args = new Bundle();
		args.putString(EXTRA_FILTER_BY_TYPE, filerType.name());
		args.putString(EventTypeFilter.EXTRA_NUMBER, number);
        f.setArguments(args);
	    
		return f;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (getArguments() != null) {
		    // Falls back to RECENT when the key is missing; a name that is not a constant makes
		    // valueOf throw IllegalArgumentException.
		    String typeName = getArguments().getString(EXTRA_FILTER_BY_TYPE, EventTypeFilter.RECENT.name());
	    	mFilterByType = EventTypeFilter.valueOf(typeName);
		} else {
			Toast.makeText(getActivity(), "Cannot instantiate event thread", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	    	
		// Starts with no search text, so the first load takes the unfiltered branch in
		// onCreateLoader.
		mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);
        View rootView = inflater.inflate(R.layout.specific_type_message_threads,
				container, false);
		
		setActionBarTitle(mFilterByType.getTitleId());

		// The adapter is built from the filter's provider, which decides per row the EventEntry
		// and view type used.
		mListAdapter = new EventsAdapter(getActivity(), mFilterByType.getProvider());
		setListAdapter(mListAdapter);
		// The loader bundle is null because onCreateLoader takes everything it needs from the
		// fragment's fields and arguments.
		getLoaderManager().initLoader(0, null, this);
	    
	    return rootView;
	}
    
	@Override
	public void onDestroy() {
		// Lets the adapter release what it holds before the fragment itself is torn down.
		mListAdapter.destroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Relies on the adapter having stored a ViewHolder as each row view's tag.
		ViewHolder holder = (ViewHolder) v.getTag();
		switch (mFilterByType) {
		case FILE_ATTACHMENTS_FREE_CHAT:
		case FILE_ATTACHMENTS_GROUP_CHAT:
			mListAdapter.onItemClick(position, v, getActivity());
			break;
        default:
        	if (getActivity() instanceof OnEventChosenListener) {
        		((OnEventChosenListener)getActivity()).onEventChosen(holder.data);
        	} else {
        		showSingleEvent(holder.data);
        	}
		}
	}
	

	protected void showSingleEvent(EventData data) {
		Intent intent;
		// Type 3 opens the message screen by remote SIP URI and type 4 the group chat by number;
		// any other type returns without starting anything.
		switch (data.getType()) {
		case 3:
			intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
			break;
		case 4:
			intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
			break;
		default:
			intent = null;
		}
		
		if (intent == null) {
			return;
		}
		
		switch (mFilterByType) {
		case LINK_ATTACHMENTS_FREE_CHAT:
		case LINK_ATTACHMENTS_GROUP_CHAT:
			// Passes the link's timestamp so the opened conversation can jump to the message it
			// came from.
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		default:
			
		}
		
		startActivity(intent);
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null or empty search gives the filter's plain query; any other text adds the data5
		// match.
		Loader<Cursor> loader = TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ?
				buildLoaderByTypeFilter(id) :
				buildFilteredLoader(
					mQueryParams.getTextSearchQuery(), id);
		
		return loader;
	}
	
	@NonNull
	private Loader<Cursor> buildLoaderByTypeFilter (int id) {
		Loader<Cursor> loader;
		loader = new CursorLoader(getActivity(),
				mFilterByType.getUri(),
    			mFilterByType.getProjection(),
    			mFilterByType.getWhere(),
    			mFilterByType.getArgs(getArguments()),
    			"timestamp DESC");
		return loader;
	}

	private Loader<Cursor> buildFilteredLoader(String search, int id){
		
		// Wrapping in % makes LIKE match the text anywhere in data5, e.g. "pdf" becomes "%pdf%".
		String searchString = "%" + search + "%";

		// The search argument goes last because its placeholder follows the filter's own; e.g.
		// number "123" and search "pdf" give args {"123", "%pdf%"} for "number=? AND subtype = 6
		// AND (data5 like ? )".
		String[] args = addStringElement(mFilterByType.getArgs(getArguments()), searchString);

		return new CursorLoader(getActivity(),
				mFilterByType.getUri(),
				mFilterByType.getProjection(),
				mFilterByType.getWhere()+ " AND (data5 like ? )",
				args,
				"timestamp DESC");	
	}	
	
	public String[] addStringElement( String[] array, String element )
	{
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
		// reject add; the result is a new array one element longer.
		final List<String> list = new ArrayList<String>(Arrays.asList(array));
		list.add( element );
		array = list.toArray(new String[list.size()]);
		return array;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swaps in the new cursor; changeCursor on a CursorAdapter also closes the old one.
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it no longer uses one the loader is about to close.
		mListAdapter.changeCursor(null);		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Only the file attachment filters get a search box, which matches the data5 clause added
		// by buildFilteredLoader.
		if (mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT ||  mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT)
		{
			inflater.inflate(R.menu.search_web, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setQuery("", false);
			searchView.clearFocus();
			super.onCreateOptionsMenu(menu, inflater);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {

					// Returning false leaves submit to the SearchView's default action, since
					// every keystroke already reloads.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					mQueryParams.setTextSearchQuery(newText);
					// Restarting rather than reusing loader 0 makes onCreateLoader run again and
					// read the new search text.
					getLoaderManager().restartLoader(0, null, EventsFragment.this);
					return true;
				}
			});
			}
	}

	public interface OnEventChosenListener {
		
		public void onEventChosen(EventData data);
		
	}
	
}
