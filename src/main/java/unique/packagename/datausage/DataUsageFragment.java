/*
 * Shows message data usage in one of two modes, chosen by argument: total message count or total
 * transferred bytes. refresh stamps the action bar subtitle with the current time and restarts two
 * loaders. One loads a list of message events of types 3 and 4, grouped by name and newest first;
 * the other loads a one-row aggregate for the mode. onLoadFinished passes the list cursor to an
 * EventsAdapter and formats the aggregate into the header text. The adapter's row types come from
 * a static provider per mode, which maps event types 3 and 4 to entries built with that mode.
 */
package unique.packagename.datausage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatDataUsageEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.entry.MessageDataUsageEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class DataUsageFragment extends VippieListFragment implements LoaderCallbacks<Cursor> {
	
	/**
	 * Column aliases written into the aggregate SQL and read back with getColumnIndex; both sides
	 * must use the same string.
	 */
	private static final String COUNT = "count";
	private static final String TRANSFERRED_BYTES = "transferredBytes";
	/**
	 * Loader ids: the list loader always runs, and exactly one of the two aggregate loaders runs,
	 * chosen by mode.
	 */
	private static final int CURSOR_MESSAGES = 0;
	private static final int CURSOR_COUNT = 1;
	private static final int CURSOR_TRANSFERRED_BYTES = 2;
	private EventsAdapter mAdapter;
	private TextView mValueText;
	private TextView mEmptyMessage;
	
	/**
	 * Default only; onCreate overwrites it from the arguments.
	 */
	private int mMode = MODE_MESSAGES_COUNT;
	
	public static final int MODE_MESSAGES_COUNT = 0;
	public static final int MODE_MESSAGES_TRANSFERRED_BYTES = 1;
	
	public static final String KEY_MODE = "KEY_MODE";
	
	public static DataUsageFragment newInstance(int mode) {
		DataUsageFragment fragment = new DataUsageFragment();
		Bundle b = new Bundle();
		b.putInt(KEY_MODE, mode);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Expects arguments set by newInstance; a missing key reads as 0, which is count mode.
		mMode = args.getInt(KEY_MODE);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.data_usage_fragment, null);
		mValueText = (TextView) v.findViewById(R.id.data_usage_count);
		mEmptyMessage = (TextView) v.findViewById(R.id.gallery_message);
		return v;
	}
	
	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		// The adapter must exist before refresh, because onLoadFinished hands the list cursor to
		// it.
		if (mMode == MODE_MESSAGES_COUNT)
			mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderCount());
		else
			mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderSize());
		
		setListAdapter(mAdapter);
		refresh();
	}
	
	/**
	 * Casts the host to VippieActionBarActivity, so this fragment only works inside such an
	 * activity; the subtitle shows the current date and time.
	 */
	protected void setLastUpdatedTime() {
		((VippieActionBarActivity) getActivity()).getSupportActionBar()
				.setSubtitle(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), new Date(System.currentTimeMillis())));
	}
	
	/**
	 * Count mode inserts the plain decimal, so 42 becomes "42". Bytes mode formats the value with
	 * StorageUtils.humanReadableByteCount. Any other mode leaves the text empty.
	 */
	protected void setValueString(long value) {
		
		String format = "";
		
		switch (mMode) {
			case MODE_MESSAGES_COUNT:
				format = getString(R.string.data_usage_total_messages, Long.toString(value));
				break;
			case MODE_MESSAGES_TRANSFERRED_BYTES:
				format = getString(R.string.data_usage_total_size, StorageUtils.humanReadableByteCount(value, true));
				break;
		}
		
		mValueText.setText(format);
		
	}
	
	@Override
	public String getName(Context context) {
		// Gives no name of its own; the visible tab titles come from DataUsageActivity's adapter.
		return null;
	}
	
	/**
	 * restartLoader discards earlier results, so each call reruns the queries rather than reusing
	 * cached cursors.
	 */
	protected void refresh() {
		setLastUpdatedTime();
		getLoaderManager().restartLoader(CURSOR_MESSAGES, null, this);
		switch (mMode) {
			case MODE_MESSAGES_COUNT:
				getLoaderManager().restartLoader(CURSOR_COUNT, null, this);
				break;
			case MODE_MESSAGES_TRANSFERRED_BYTES:
				getLoaderManager().restartLoader(CURSOR_TRANSFERRED_BYTES, null, this);
				break;
		}
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case CURSOR_MESSAGES:
				// All three queries filter on the same "type in (3,4)", so the list and the total
				// cover the same messages.
				loader = new CursorLoader(getActivity(), Message.CONTENT_GROUP_BY_NAME_URI, DataColumns.AGGREGATE_PROJECTION, "type in (3,4)", null, "timestamp DESC");
				break;
			case CURSOR_COUNT:
				// Returns a single row whose count(*) column is aliased to COUNT.
				loader = new CursorLoader(getActivity(), Message.CONTENT_URI, new String[] { "count(*) as " + COUNT }, "type in (3,4)", null, null);
				break;
			case CURSOR_TRANSFERRED_BYTES:
				// Sums the transferredBytes column over the same rows into one value aliased to
				// TRANSFERRED_BYTES.
				loader = new CursorLoader(getActivity(), Message.CONTENT_URI, new String[] { "sum(transferredBytes) as " + TRANSFERRED_BYTES }, "type in (3,4)", null, null);
				break;
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> l, Cursor c) {
		int columnIndex;
		switch (l.getId()) {
			case CURSOR_MESSAGES:
				mAdapter.changeCursor(c);
				break;
			
			case CURSOR_COUNT:
				// moveToFirst is false on an empty cursor, and then the header keeps its previous
				// text.
				if (c.moveToFirst()) {
					columnIndex = c.getColumnIndex(COUNT);
					// getColumnIndex returns -1 when the alias is absent, so the header is left
					// unchanged.
					if (columnIndex >= 0) {
						setValueString(c.getLong(columnIndex));
					}
				}
				break;
			case CURSOR_TRANSFERRED_BYTES:
				if (c.moveToFirst()) {
					columnIndex = c.getColumnIndex(TRANSFERRED_BYTES);
					if (columnIndex >= 0) {
						setValueString(c.getLong(columnIndex));
					}
				}
				break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the list cursor is held by the adapter, so it is the only one to release.
		switch (loader.getId()) {
			case CURSOR_MESSAGES:
				mAdapter.changeCursor(null);
				break;
		}
	}
	
	/**
	 * Static tables shared by every instance. Because LinkedHashMap keeps insertion order,
	 * sEventsList is [3, 4], so getIndexOfType maps 3 to 0, 4 to 1 and any other type to -1, and
	 * getViewTypeCount is 2.
	 */
	static class EntryTypeProviderCount implements IEntryTypeProvider {
		
		static final LinkedHashMap<Integer, EventEntry>	sEventsMap;
		static final List<Integer>						sEventsList;
		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, new MessageDataUsageEventEntry(MODE_MESSAGES_COUNT));
			sEventsMap.put(4, new GroupChatDataUsageEventEntry(MODE_MESSAGES_COUNT));
			sEventsList = new ArrayList<>(sEventsMap.keySet());
		}
		
		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}
		
		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}
		
		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
		
		@Override
		public EventEntry getEntryByType(Integer type, Integer event) {
			return sEventsMap.get(type);
		}
		
		@Override
		public int getIndexOfType(Integer type, Integer event, Cursor cursor) {
			return sEventsList.indexOf(type);
		}
	}
	
	/**
	 * Same tables as the count provider, but its entries are built for the transferred-bytes mode.
	 */
	static class EntryTypeProviderSize implements IEntryTypeProvider {
		
		static final LinkedHashMap<Integer, EventEntry>	sEventsMap;
		static final List<Integer>						sEventsList;
		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, new MessageDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));
			sEventsMap.put(4, new GroupChatDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));
			sEventsList = new ArrayList<>(sEventsMap.keySet());
		}
		
		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}
		
		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}
		
		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
		
		@Override
		public EventEntry getEntryByType(Integer type, Integer event) {
			return sEventsMap.get(type);
		}
		
		@Override
		public int getIndexOfType(Integer type, Integer event, Cursor cursor) {
			return sEventsList.indexOf(type);
		}
	}
}
