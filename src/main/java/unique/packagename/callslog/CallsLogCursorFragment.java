/*
 * Shows the call log as a list fed by a CursorLoader, with three bottom filter buttons (all calls,
 * missed, voicemail) whose filter value is also the loader id. The tab given to newInstance
 * becomes mViewType in onCreateView; onActivityCreated attaches the EventsAdapter and starts the
 * loader for that id, and setViewType later swaps the loader and the button highlight together.
 * Each finished load goes into the adapter and, while the tab is visible, clears the new flag on
 * calls and voicemails. A contacts observer redraws rows when contacts change, and a broadcast
 * receiver, live between onResume and onPause, updates the tab badge with a count.
 */
package unique.packagename.callslog;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.VippieTabListFragment;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.CallAggregateEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.imageloader.AppImageLoader;

public class CallsLogCursorFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "CallsLogCursorFragment";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String EXTRA_SHOW_TAB = "EXTRA_SHOW_TAB";

    /**
     * The public tab constants hold the same values as the private ENTRIES_ ones, so a tab passed
     * to newInstance is used directly as view type and loader id; changing one set without the
     * other breaks that mapping.
     */
    public static final int EXTRA_SHOW_ALL = 0;
    public static final int EXTRA_SHOW_MISSED = 3;
    public static final int EXTRA_SHOW_VOICEMAIL = 4;

    private static final int ENTRIES_ALL = 0;
    private static final int ENTRIES_MISSED = 3;
    private static final int ENTRIES_VOICEMAIL = 4;

    /**
     * Selection shared by the query and both updates in markMissCallsAndVoicemailsAsOld, matching
     * rows whose new column is 1.
     */
    private static final String NEW_EVENTS = "new=1";

    AlphaAnimation buttonClick = new AlphaAnimation(1F, 1.2F);

    private int mViewType;
    private ImageButton mInOut;
    private ImageButton mMissed;
    private ImageButton mVoicemail;
    private String mNumber;
    private boolean mShowButton;
    private boolean mShowDuration;

    /**
     * The Handler is created on the thread that constructs the fragment, so onChange is delivered
     * on that thread's looper; the observer is registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private ContactsContentObserver contactsContentObserver = new ContactsContentObserver(this, new Handler());

    EventsAdapter mCallLogListAdapter;

    public CallsLogCursorFragment() {
        // Starting with the hint false means a pager must set it to true before onLoadFinished
        // marks entries as old; the override below does nothing here because the fragment is not
        // yet added.
        setUserVisibleHint(false);
    }

    /**
     * Creates a new instance showing the given tab.
     */
    public static CallsLogCursorFragment newInstance(int tab) {
        CallsLogCursorFragment f = new CallsLogCursorFragment();

        // Supply the tab as an argument.
        Bundle args = new Bundle();
        args.putInt(EXTRA_SHOW_TAB, tab);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.callslog, container, false);
        mInOut = (ImageButton) view.findViewById(R.id.call_log_filter_in_out);
        mMissed = (ImageButton) view.findViewById(R.id.call_log_filter_missed);
        mVoicemail = (ImageButton) view.findViewById(R.id.call_log_filter_voicemail);
        FloatingActionButton dialFAB = (FloatingActionButton) view.findViewById(R.id.dialpad_button_recents);
        dialFAB.setOnClickListener(getOpenDialpadListener());
        // Without arguments mViewType keeps its default 0, the all-calls filter; onActivityCreated
        // reads the loader id from this field.
        if (getArguments() != null) {
            mViewType = getArguments().getInt(EXTRA_SHOW_TAB, ENTRIES_ALL);
        }
        // Paired with the unregister in onDestroyView, so each created view registers the observer
        // once.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
        getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        // A number extra in the hosting activity's intent sets the button flag off and the
        // duration flag on; without it the flags are the other way round.
        mNumber = getActivity().getIntent().getStringExtra(EXTRA_NUMBER);
        if (mNumber != null) {
            mShowButton = false;
            mShowDuration = true;
        } else {
            mShowButton = true;
            mShowDuration = false;
        }
        // The buttons exist only after onCreateView, so highlighting and listeners are set here,
        // with the view type mapped to its button id.
        setBottomButtonSelected(getResIdForType(mViewType));
        setBottomBarOnClicKListeners();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because a loader that already holds data can
        // call onLoadFinished, which uses the adapter, at once.
        mCallLogListAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
        setListAdapter(mCallLogListAdapter);
        getLoaderManager().initLoader(mViewType, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so badge updates arrive only while the
        // fragment is resumed.
        getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter("com.jalvatra.vippie2.notification.missCall_and_voicemails"));
        NotificationService.startServiceAndFireNotifications(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded skips the call made from the constructor and any call before attach, when
        // getActivity would be null.
        if (isAdded() && isVisibleToUser) {
            markMissCallsAndVoicemailsAsOld();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mNotificationCountReceiver);
    }

    private View.OnClickListener getOpenDialpadListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);
                Intent i = new Intent(getActivity(), DialerFragmentActivity.class);
                CallsLogCursorFragment.this.startActivity(i);
            }
        };
    }

    private void setBottomBarOnClicKListeners() {
        mInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ENTRIES_ALL);
            }
        });
        mMissed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ENTRIES_MISSED);
            }
        });
        mVoicemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ENTRIES_VOICEMAIL);
            }
        });
    }

    /**
     * Highlights exactly one of the three filter buttons; an id not listed leaves every selection
     * as it was.
     */
    final void setBottomButtonSelected(int viewId) {
        switch (viewId) {
            case R.id.call_log_filter_in_out:
                mInOut.setSelected(true);
                mMissed.setSelected(false);
                mVoicemail.setSelected(false);
                break;
            case R.id.call_log_filter_missed:
                mInOut.setSelected(false);
                mMissed.setSelected(true);
                mVoicemail.setSelected(false);
                break;
            case R.id.call_log_filter_voicemail:
                mInOut.setSelected(false);
                mMissed.setSelected(false);
                mVoicemail.setSelected(true);
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mCallLogListAdapter.onItemClick(position, v, getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null) {
            getUserVisibleHint();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.calls_log_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids are the view types. Voicemail reads the voicemail table newest first. The
        // other two read calls grouped by date with the aggregate projection, limited to types 1
        // and 2, the keys CallsEntryTypeProvider maps to call and voicemail entries; missed also
        // requires direction 2. Any other id gives null.
        switch (id) {
            case ENTRIES_VOICEMAIL:
                return new CursorLoader(getActivity(), EventsContract.VoiceMail.CONTENT_URI, EventsContract.DataColumns.PROJECTION, null, null, "timestamp DESC");
            case ENTRIES_MISSED:
                return new CursorLoader(getActivity(), EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, "type in (?,?) AND direction=?", new String[]{Integer.toString(1), Integer.toString(2), Integer.toString(2)}, "timestamp DESC");
            case ENTRIES_ALL:
                return new CursorLoader(getActivity(), EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, "type in (?,?)", new String[]{Integer.toString(1), Integer.toString(2)}, "timestamp DESC");
        }
        return null;
    }

    /**
     * Before the fragment is attached this only stores the type; no loader or button is touched.
     */
    public void setViewType(int viewType) {
        if (getActivity() != null) {
            // The previous filter's loader would otherwise hand its rows over these on the next
            // data change. restartLoader runs a fresh query even if that id was loaded before.
            getLoaderManager().destroyLoader(mViewType);
        }
        mViewType = viewType;
        if (getActivity() != null) {
            getLoaderManager().restartLoader(mViewType, null, this);
            setBottomButtonSelected(getResIdForType(viewType));
        }
    }

    /**
     * Maps a view type to its filter button id, e.g. 3 gives the missed button; 0 and any unknown
     * value fall back to the in/out button.
     */
    public int getResIdForType(int viewType) {
        int id = R.id.call_log_filter_in_out;
        switch (viewType) {
            case ENTRIES_ALL:
                break;
            case ENTRIES_MISSED:
                id = R.id.call_log_filter_missed;
                break;
            case ENTRIES_VOICEMAIL:
                id = R.id.call_log_filter_voicemail;
                break;
            default:
                break;
        }

        return id;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Marking as old only while the tab is visible keeps unseen entries flagged new until the
        // user actually opens this tab.
        mCallLogListAdapter.changeCursor(data);
        if (getUserVisibleHint()) {
            markMissCallsAndVoicemailsAsOld();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading one the loader is about to release.
        mCallLogListAdapter.changeCursor(null);
    }

    @Override
    protected int getBadgeIndex() {
        return 2;
    }


    private void markMissCallsAndVoicemailsAsOld() {
        // Only the id column is fetched, just to test whether any new row exists across calls and
        // voicemails, so the two updates run only when there is something to clear.
        Cursor cursor = getActivity().getContentResolver().query(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, new String[]{"events._id"}, NEW_EVENTS, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()){
                ContentValues contentValues = new ContentValues();
                contentValues.put("new", 0);
                getActivity().getContentResolver().update(EventsContract.Call.CONTENT_URI, contentValues, NEW_EVENTS, null);
                // The same ContentValues is reused, so voicemails get new=0 plus dirty=1, while
                // calls, updated before this put, get only new=0.
                contentValues.put("dirty", 1);
                getActivity().getContentResolver().update(EventsContract.VoiceMail.CONTENT_URI, contentValues, NEW_EVENTS, null);
            }
            cursor.close();
        }
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
        super.onDestroyView();
    }

    /**
     * Gives the adapter two entry kinds keyed by type: 1 for call aggregates and 2 for voicemails.
     * The LinkedHashMap keeps insertion order, so sEventsList is [1, 2] and getIndexOfType returns
     * 0 or 1 as the row view type, or -1 for any other value; getEntryByType returns null for an
     * unknown type, and the view type count is 2.
     */
    static class CallsEntryTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(1, new CallAggregateEventEntry());
            sEventsMap.put(2, new VoicemailEventEntry());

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
        public EventEntry getEntryByType(Integer peakEventType, Integer peakVoiceMailSubType) {
            return sEventsMap.get(peakEventType);
        }

        @Override
        public int getIndexOfType(Integer eventOrVoiceMail, Integer peakEventType, Cursor cursor) {
            return sEventsList.indexOf(eventOrVoiceMail);
        }


    }

    class ContactsContentObserver extends ContentObserver {

        final CallsLogCursorFragment fragment;

        public ContactsContentObserver(CallsLogCursorFragment fragment, Handler handler) {
            super(handler);
            this.fragment = fragment;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Redraws the rows from the current cursor without a new query, so rows rebind against
            // the changed contacts.
            fragment.mCallLogListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the missed calls and voicemails count and updates the tab badge.
     */
    private BroadcastReceiver mNotificationCountReceiver = new NotificationCountBroadcastReceiver(this);


    class NotificationCountBroadcastReceiver extends BroadcastReceiver {

        final CallsLogCursorFragment fragment;

        NotificationCountBroadcastReceiver(CallsLogCursorFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The badge is updated on the UI thread with the count extra, 0 when the extra is
            // missing; getActivity is non-null here because the receiver is only registered
            // between onResume and onPause.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBadge(intent.getIntExtra("count", 0));
                }
            });
        }
    }
}
