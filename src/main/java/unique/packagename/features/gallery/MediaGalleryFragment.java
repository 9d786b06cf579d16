/*
 * Shows a grid of media events for one conversation number and lets the user select several to
 * delete or forward. onCreateView reads the number and chat type from the arguments, binds an
 * EventsAdapter built on MediaTypeProvider, and starts one cursor loader whose id picks the
 * content URI; onLoadFinished and onLoaderReset swap the adapter's cursor. Selection runs in a
 * modal multi-choice action mode: each check change refreshes the action menu, getSelectedEvents
 * turns checked grid positions into EventData through the event factories, and
 * handleAttachmentsByMenuItemId acts on that list.
 */
package unique.packagename.features.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.VippieFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.entry.MediaGalleryEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

public class MediaGalleryFragment extends VippieFragment implements LoaderCallbacks<Cursor>
{
	private static final String EXTRA_NUMBER = "number";
	/**
	 * Both selections filter rows by conversation number and subtypes 2, 3 and 4; the loader id
	 * decides which content URI they run against.
	 */
	private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (2,3,4)";
	private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (2,3,4)";
	/**
	 * Loader ids passed to initLoader and switched on in onCreateLoader.
	 */
	private static final int GROUP_CHAT = 0;
	private static final int FREE_CHAT = 1;
	private String mNumber;

	TextView mEmptyMessage;
	GridView mGalleryView;
	EventsAdapter mListAdapter;
	private ChatType chatType;

	public static MediaGalleryFragment newInstance(String number, ChatType chatType)
	{
		final MediaGalleryFragment f = new MediaGalleryFragment();

		// Supply number and chat type as arguments.
		final Bundle args = new Bundle();
		args.putString(EXTRA_NUMBER, number);
		args.putSerializable("chattype", chatType);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.gallery_fragment, null);

		// Arguments must come from newInstance; without them getArguments() returns null and this
		// line throws.
		mNumber = getArguments().getString(EXTRA_NUMBER);
		chatType = (ChatType) getArguments().getSerializable("chattype");
		mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);
		mGalleryView = (GridView) view.findViewById(R.id.gridview);
		// When the adapter has no rows the grid hides and the message view is shown instead.
		mGalleryView.setEmptyView(mEmptyMessage);

		mListAdapter = new EventsAdapter(getActivity(), new MediaTypeProvider());
		mGalleryView.setAdapter(mListAdapter);
		mGalleryView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mListAdapter.onItemClick(position, view, getActivity());
			}
		});
		setHasOptionsMenu(true);

		mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

		// Any chat type other than FREE_CHAT, null included, uses the group-chat loader.
		if (chatType == ChatType.FREE_CHAT)
		{
			getLoaderManager().initLoader(FREE_CHAT, null, this);
		}
		else
		{
			getLoaderManager().initLoader(GROUP_CHAT, null, this);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		setupListView();
	}

	/**
	 * Initialize list view.
	 */
	protected void setupListView()
	{
		registerForContextMenu(mGalleryView);

		mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

		// Modal multiple choice starts the action mode on long press and keeps the checked
		// positions in the grid.
		mGalleryView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGalleryView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				menu.clear();
				boolean result = true;
				final List<EventData> events = getSelectedEvents();
				// With nothing selected the menu stays empty and false is returned; with, say,
				// three items checked the title is built with "3" and the media_gallery menu is
				// inflated.
				if (events.size() > 0)
				{
					mode.setTitle(getString(R.string.gallery_selected, String.valueOf(events.size())));
					getActivity().getMenuInflater().inflate(R.menu.media_gallery, menu);
					getActivity().invalidateOptionsMenu();
				}
				else
				{
					menu.clear();
					result = false;
				}
				return result;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				ArrayList<EventData> selectedItems = getSelectedEvents();
				boolean result = handleAttachmentsByMenuItemId(item, selectedItems);

				// Only a handled item ends the action mode, which also clears the grid's checks;
				// an unknown id leaves the selection open.
				if (result)
				{
					mode.finish();
				}

				return result;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				// Redraw the tiles for the new check state, then invalidate so onPrepareActionMode
				// recounts the title and rebuilds the menu.
				mListAdapter.notifyDataSetChanged();
				mode.invalidate();
			}
		});
	}

	/**
	 * Checked positions are read back through the adapter, so this must run while the loaded
	 * cursor still holds those rows.
	 */
	final ArrayList<EventData> getSelectedEvents()
	{
		ArrayList<EventData> events = new ArrayList<EventData>();

		// The checked array can keep entries whose value is false for items that were unchecked,
		// so each value is tested; for entries {0:true, 3:false, 5:true} two events are built.
		// Rows whose type and subtype have no factory are skipped, so the list can be shorter than
		// the checked count.
		SparseBooleanArray checkedPositions = mGalleryView.getCheckedItemPositions().clone();
		for (int i = 0; i < checkedPositions.size(); ++i)
		{
			if (checkedPositions.valueAt(i))
			{
				Cursor cursor = (Cursor) mListAdapter.getItem(checkedPositions.keyAt(i));
				IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX),
						cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
				if (eventFactory != null)
				{
					EventData data = eventFactory.newData(cursor);
					events.add(data);
				}
			}
		}
		return events;
	}

	/**
	 * Returns true only for delete or forward, which tells the caller to close the action mode.
	 */
	final boolean handleAttachmentsByMenuItemId(MenuItem item, ArrayList<EventData> attachments)
	{
		boolean result = true;

		switch (item.getItemId())
		{

			case R.id.media_gallery_delete:
				deleteCheckedAttachments(attachments);
				break;
			case R.id.media_gallery_forward:
				Context context = getActivity();
				startActivity(ForwardMessagesActivity.newInstance(context, attachments));
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	private void deleteCheckedAttachments(ArrayList<EventData> attachments)
	{
		for (EventData eventData : attachments)
		{
			// Each event is flagged deleted and saved one at a time with the fragment's context.
			eventData.setDeleted(true);
			eventData.saveAndFinishProcessing(getContext());
		}
	}

	@Override
	public String getName(Context context)
	{
		return getString(R.string.media_links_docs);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// An id other than the two constants yields a null loader. Both queries use the same
		// projection and order rows by timestamp.
		Loader<Cursor> loader =  null;
		switch (id)
		{
			case GROUP_CHAT:
				loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI,
						DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT, new String[]
						{
							mNumber
						}, "timestamp");
				break;
			case FREE_CHAT:
				loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI, DataColumns.PROJECTION,
						SELECTIONS_FREE_CHAT, new String[]
						{
							mNumber
						}, "timestamp");
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loaderId, Cursor data)
	{
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loaderId)
	{
		// Null makes the adapter drop its reference to the cursor the loader is about to release.
		mListAdapter.changeCursor(null);
	}

	/**
	 * Gives the adapter a single view type: every row, whatever its type or subtype, is rendered
	 * by a fresh MediaGalleryEventEntry.
	 */
	static class MediaTypeProvider implements IEntryTypeProvider
	{
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		static final List<Integer> sEventsList;

		static
		{
			sEventsMap.put(2, new MediaGalleryEventEntry());
			// The key list fixes the index order that getIndexOfType reports.
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap()
		{
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount()
		{
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode()
		{
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype)
		{
			EventEntry result = new MediaGalleryEventEntry();
			return result;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor)
		{
			// Type 2 gives index 0 and any other type gives -1; subtype and cursor are ignored.
			return sEventsList.indexOf(type);
		}
	}


}
