/*
 * Lists one event from the local content provider and hosts a child fragment with its server-side
 * details. onCreateView reads the EventData argument, picks MESSAGE or GROUP_CHAT from its type,
 * builds the list adapter and starts a loader whose id is that type's ordinal. onCreateLoader
 * turns the id back into the type to choose its query. onViewCreated adds EventDetailsDataFragment
 * or GcEventDetailsDataFragment by the same type, so messageType must be set in onCreateView
 * before either of them runs.
 */
package unique.packagename.messages.info;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider.Type;
import unique.packagename.events.view.EventsWithSectionAdapter;

public class EventDetailsFragment extends VippieListFragment implements LoaderCallbacks<Cursor> {
	private static final String P_EXTRA_MESSAGE = "msg";
	private EventsWithSectionAdapter mListAdapter;
	private EventData mMessage;

	private Type messageType;

	public static EventDetailsFragment newInstance(EventData message) {
		final EventDetailsFragment fragment = new EventDetailsFragment();
		final Bundle args = new Bundle();
		args.putParcelable(P_EXTRA_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.message_info_fragment, container, false);

		mMessage = getArguments().getParcelable(P_EXTRA_MESSAGE);

		// event type 3 is a plain message, anything else is treated as a group chat
		if (mMessage.getType() == 3) {
			messageType = Type.MESSAGE;
		} else {
			messageType = Type.GROUP_CHAT;
		}

		// MessagesProvider gets the same type, so the adapter's view types cover the rows this
		// loader returns.
		mListAdapter = new EventsWithSectionAdapter(getContext(), new MessagesProvider(messageType));
		setListAdapter(mListAdapter);
		// Using the ordinal as the loader id lets onCreateLoader recover the type with
		// Type.values()[id]; whatever ordinal MESSAGE has maps straight back to MESSAGE.
		getLoaderManager().initLoader(messageType.ordinal(), null, this);

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (messageType.equals(Type.MESSAGE)) {
			// replace, not add, keeps a single child in the container if onViewCreated runs again
			// for a new view.
			getChildFragmentManager().beginTransaction().replace(R.id.message_info_data_container, EventDetailsDataFragment.newInstance(mMessage)).commit();
		} else {
			getChildFragmentManager().beginTransaction().replace(R.id.message_info_data_container, GcEventDetailsDataFragment.newInstance(mMessage)).commit();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final Type type = Type.values()[id];
		CursorLoader loader = null;
		final long _id = mMessage.getId();
		// Both queries select the row whose events._id equals the event's id. The group chat case
		// uses the joined URI with the joined projection.
		switch (type) {
			case MESSAGE:
				loader = new CursorLoader(getActivity(), Message.CONTENT_URI, DataColumns.PROJECTION, "events._id=? ", new String[]{String.valueOf(_id)},
						null);
				break;
			case GROUP_CHAT:
				loader = new CursorLoader(getActivity(), GroupChat.CONTENT_JOIN_URI, DataColumns.JOINED_PROJECTION, "events._id=? ",
						new String[]{String.valueOf(_id)}, null);
				break;

		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The adapter shows whatever rows the query returned, normally just the selected event.
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Passing null detaches the cursor the loader is about to release, so the list stops
		// reading from it.
		mListAdapter.changeCursor(null);
	}
}
