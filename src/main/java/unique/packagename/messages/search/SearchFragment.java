/*
 * Runs one text search over messages and contacts and shows the results as sections of an
 * expandable list. onViewCreated builds a section adapter with three event sections that share one
 * query object and one contacts section, then starts five loaders. Each returned cursor is routed
 * by loader id to the section whose type has the same number. Loader 10 is the exception: its
 * buddy map cursor goes straight to the contacts adapter. updateQueries sets new text on both
 * query objects and restarts the four section loaders, which rebuild their selections from that
 * text; a child click opens a conversation chosen by the section type.
 */
package unique.packagename.messages.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class SearchFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "SearchFragment";

    // Loader ids match the section types, as results are routed by loader id
    private static final int LOADER_ID_CONTACTS = 1;
    private static final int LOADER_ID_MESSAGES = 3;
    private static final int LOADER_ID_MESSAGE_THREADS = 0;
    private static final int LOADER_ID_STARRED_MESSAGES = 2;

    public static final int TYPE_MESSAGE_THREADS = 0;
    public static final int TYPE_CONTACTS = 1;
    public static final int TYPE_STARRED_MESSAGES = 2;
    public static final int TYPE_MESSAGES = 3;

    private ContactsSearchQuery mContactsQuery;
    private EventsSearchQuery mEventsQuery;
    private ExpandableListView mListView;

    /**
     * Owns every section adapter; its group headers carry the types that the click handler
     * switches on.
     */
    SectionMultiAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        mListView = (ExpandableListView) rootView.findViewById(R.id.search_results_list);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Query state lives in these two objects, which onCreateLoader and updateQueries read and
        // write, so they must exist before the first loader starts below.
        mContactsQuery = new ContactsSearchQuery(getActivity());
        mContactsQuery.setType(ContactsFilter.ALL);

        mEventsQuery = new EventsSearchQuery(R.style.searchTextHiglight, null);
        EntryTypeProvider entryTypeProvider = new EntryTypeProvider();

        mAdapter = new SectionMultiAdapter();

        // All three event sections share the same entry type provider and query object, so a text
        // change made on one is seen by all.
        mAdapter.addAdapter(new HeaderData(TYPE_MESSAGE_THREADS, R.string.search_message_header_thread_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(new HeaderData(TYPE_MESSAGES, R.string.search_message_header_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(new HeaderData(TYPE_STARRED_MESSAGES, R.string.search_message_header_starred_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        Set<Integer> eventTypeSet = entryTypeProvider.getEventTypeKeySet();
        // With keys 3 and 4 the maximum is 4, so the contacts section is added with the value 5.
        Integer maxEventTypeIndex = Collections.max(eventTypeSet);

        mAdapter.addAdapter(new HeaderData(TYPE_CONTACTS, R.string.search_message_header_contact),
                new ContactsCursorAdapter(getActivity(), mContactsQuery, ContactMode.PICK_CONTACT_ID, R.layout.contacts_search_list_row),
                maxEventTypeIndex + 1);

        mListView.setAdapter(mAdapter);
        // The two true flags pause image loading while the list scrolls and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        mListView.setOnChildClickListener(getOnChildClickListener());

        // Loader 10 fetches the buddy map for the contacts adapter; it has no section of its own
        // and is not restarted by updateQueries.
        getLoaderManager().initLoader(10, null, this);
        getLoaderManager().initLoader(LOADER_ID_MESSAGE_THREADS, null, this);
        getLoaderManager().initLoader(LOADER_ID_CONTACTS, null, this);
        getLoaderManager().initLoader(LOADER_ID_STARRED_MESSAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_MESSAGES, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Wraps the search text in % wildcards so LIKE matches it anywhere in the column; the
        // pattern fills the single ? in each selection.
        String textQuery = '%' + mEventsQuery.getTextSearchQuery() + '%';

        StringBuilder builder; String selection; String[] selectionArgs;

        switch (id)
        {
        case LOADER_ID_MESSAGES:

            builder = new StringBuilder();
            builder.append("type in (3,4) AND ");
            // IS NOT 1 keeps rows whose archive flag is NULL as well as 0, which a != 1 comparison
            // would drop.
            builder.append("th_archive is not 1");
            builder.append(" AND ").append("data1 like ?");
            // Only unstarred messages match here, so a starred match appears in the starred
            // section and not in both.
            builder.append(" AND ").append("star = 0");
            builder.append(" AND ").append("th_archive is not 1");

            selection = builder.toString();
            selectionArgs = new String[] { textQuery };

            return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
                    selection, selectionArgs, "timestamp DESC");

        case LOADER_ID_STARRED_MESSAGES:

            builder = new StringBuilder();
            builder.append("type in (3,4) AND ");
            builder.append("th_archive is not 1");
            builder.append(" AND ").append("data1 like ?");
            builder.append(" AND ").append("star = 1");

            selection = builder.toString();
            selectionArgs = new String[] { textQuery };

            return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
                    selection, selectionArgs, "timestamp DESC");

        case LOADER_ID_MESSAGE_THREADS:

            builder = new StringBuilder();
            builder.append("type in (3,4) AND ");
            builder.append("th_archive is not 1");
            // Thread search matches the thread name instead of message text, and queries the
            // group-by-name URI.
            builder.append(" AND ").append("th_name like ?");

            selection = builder.toString();
            selectionArgs = new String[] { textQuery };

            return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.JOINED_PROJECTION,
                    selection, selectionArgs, "timestamp DESC");

        case LOADER_ID_CONTACTS:
            // The contacts query object builds its own loader from the text that updateQueries set
            // on it.
            return mContactsQuery.getCursorLoader(getActivity());

        case 10:
            return mContactsQuery.getBuddyMapCursorLoader(getActivity());
        default:
        }
        // Ids not handled above produce no loader.
        return null;
    }

    /**
     * Must run after onViewCreated, since both query objects are created there.
     */
    public void updateQueries(String query)
    {
        mContactsQuery.setTextQuery(query);
        mEventsQuery.setTextSearchQuery(query);
        // restartLoader drops the current load and calls onCreateLoader again, and that call picks
        // up the new text.
        getLoaderManager().restartLoader(LOADER_ID_MESSAGE_THREADS, null, this);
        getLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, this);
        getLoaderManager().restartLoader(LOADER_ID_STARRED_MESSAGES, null, this);
        getLoaderManager().restartLoader(LOADER_ID_MESSAGES, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
       // Loader 10 has no section; its cursor becomes the contacts adapter's buddy map.
       if(loader.getId() == 10)
       {
           ContactsCursorAdapter adapter = (ContactsCursorAdapter) mAdapter.getAdapter(TYPE_CONTACTS);
           adapter.swapBuddyMapCursor(data);
       }
       else
       {
           // Loader ids equal the TYPE_ values, so the id serves as the section key.
           mAdapter.changeCursor(loader.getId(), data);
       }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Every loader, 10 included, is cleared through the section adapter by its id.
        mAdapter.changeCursor(loader.getId(), null);
    }

    /**
     * Supplies the event sections with one entry per event type: 3 for one-to-one message
     * aggregates and 4 for group chat aggregates. The map is static, so all sections and fragment
     * instances share the same two entry objects.
     */
    static class EntryTypeProvider implements IEntryTypeProvider
    {
        final static LinkedHashMap<Integer, EventEntry> sEventsMap;
        final static List<Integer> sEventsList;

        static
        {
            sEventsMap = new LinkedHashMap<Integer, EventEntry>();
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            // LinkedHashMap keeps insertion order, so this list is [3, 4] and list positions serve
            // as view type indexes.
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        Set<Integer> getEventTypeKeySet()
        {
            return sEventsMap.keySet();
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            // Two event types give two view types.
            return sEventsMap.size();
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer typeKey1, Integer typeKey2) {
            // Only the first key is used, and an unknown type returns null.
            return sEventsMap.get(typeKey1);
        }

        @Override
        public int getIndexOfType(Integer typeKey1, Integer typeKey2, Cursor cursor) {
            // Type 3 gives 0, type 4 gives 1 and any other type gives -1; the second key and the
            // cursor are ignored.
            return sEventsList.indexOf(typeKey1);
        }
    }

    @Override
    public String getName(Context context)
    {
        return null;
    }

    private ExpandableListView.OnChildClickListener getOnChildClickListener()
    {
        return new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // The group's header type decides how the clicked row is read.
                HeaderData headerData = mAdapter.getGroup(groupPosition);

                switch (headerData.getType())
                {
                case SearchFragment.TYPE_CONTACTS:
                    // In the contacts section the row id is taken as the contact id.
                    handleContactPick(id);
                    break;
                case SearchFragment.TYPE_MESSAGE_THREADS:
                case SearchFragment.TYPE_MESSAGES:
                case SearchFragment.TYPE_STARRED_MESSAGES:
                    // Event rows carry their EventEntry view holder as the view tag, and it holds
                    // the row's data and contact.
                    EventEntry.ViewHolder holder = (EventEntry.ViewHolder) v.getTag();
                    showMessagesThread(holder.data, holder.contact);
                    break;
                }

                // Returning false reports the click as not consumed.
                return false;
            }
        };
    }

    final void showMessagesThread(EventData eventData, Contact contact)
    {
        // Type 3 opens a one-to-one conversation by the remote SIP URI, type 4 opens a group chat
        // by its number, and other types do nothing.
        switch (eventData.getType())
        {
            case 3:
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact));
                break;
            case 4:
                startActivity(GroupChatActivity.newInstance(getActivity(),eventData.getNumber()));
                break;
        }
    }

    final void handleContactPick(long id)
    {
        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(id);

        // A contact with an app id opens a conversation with its first buddy phone.
        if (contact.hasVippieId())
        {
            Phone phone = contact.getFirstBuddyPhone();
            startActivity(MessagesFragmentActivity.newInstance(getActivity(), phone, contact));
        }
        else
        {
            for (Phone phone : contact.getPhones())
            {
                // Non-external phones are skipped, so one conversation is started for each
                // external phone, and a contact with none opens nothing.
                if (phone.isExternal() == false)
                {
                    continue;
                }

                try
                {
                    // The copy is marked external and passed on, so the contact's own phone object
                    // is not changed; a failed clone is logged and the loop moves to the next
                    // phone.
                    Phone clonedPhone = (Phone) phone.clone();
                    clonedPhone.setExternal(true);
                    startActivity(MessagesFragmentActivity.newInstance(getActivity(), clonedPhone, contact));
                }
                catch (CloneNotSupportedException e)
                {
                    Log.e(TAG, "Cannot clone object", e);
                }
            }
        }
    }
}
