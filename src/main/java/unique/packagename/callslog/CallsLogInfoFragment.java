/*
 * Shows one call-log event, passed in as a parcel, with its name in a collapsing header, call and
 * message buttons for the free or paid route, panels for saving the number as a contact, and a
 * list of matching call rows from the events content provider. onCreate reads the EventData,
 * onCreateView binds views into fields and the Buttons holder, and onViewCreated then picks the
 * button set and starts the cursor loader that feeds the EventsAdapter. The contact panels store a
 * PhoneBookActionsHandler that onActivityResult consults later, and any RESULT_OK result closes
 * the host activity.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract.Call;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.LinearListView;

public class CallsLogInfoFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final int                               REQUEST_INSERT = 0;
    public static final int                               REQUEST_VIEW   = 1;
    public static final int                               REQUEST_EDIT   = 3;
    private static final int                              REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

    /**
     * Bundle key under which newInstance stores the EventData and onCreate reads it back.
     */
    protected static final String                         KEY_EVENT_DATA = "event_data";
    private static final int CALLS_LOADER = 1;
    /**
     * The two placeholders are filled in onCreateLoader, in this order, with the event's number
     * and its timestamp date.
     */
    private static final String                         CALLS_SELECTIONS = "number=? AND date= ?";
    private static final String TAG = CallsLogInfoFragment.class.getSimpleName();

    /**
     * Set in onCreate, so it is available to onCreateView and to every later callback.
     */
    protected EventData                                   eventData;
    protected TextView mName;
    protected LinearLayout mAddUserSection;
    private LinearLayout mAddUserCreateNew;
    private LinearLayout mAddUserAddExisting;
    private EventsAdapter mCallsLogAdapter;
    private LinearListView mCallsLogView;
    private LinearLayout mCallSection;
    /**
     * True while the app bar is not fully collapsed. The offset listener uses it so the title is
     * set once per full collapse, not on every offset callback.
     */
    boolean mIsAppBarDisplayed = false;
    private AppBarLayout mAppBarLAyout;
    private PhoneBookActionsHandler mPhoneBookActionsHandler;


    /**
     * The arguments are only set here. A fragment built with the bare constructor has no
     * arguments, and onCreate would then fail on a null Bundle.
     */
    public static CallsLogInfoFragment newInstance(@NonNull EventData eventData) {
        CallsLogInfoFragment fragment = new CallsLogInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_EVENT_DATA, eventData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventData = getArguments().getParcelable(KEY_EVENT_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.callslog_info, container, false);

        mCallSection = (LinearLayout) rootView.findViewById(R.id.actions_row);

        mCallsLogView = (LinearListView) rootView.findViewById(R.id.contact_callog_incoming);
        mAddUserSection = (LinearLayout) rootView.findViewById(R.id.panel_found_user_save);
        mAddUserCreateNew = (LinearLayout) rootView.findViewById(R.id.panel_found_user_add_new);
        mAddUserAddExisting = (LinearLayout) rootView.findViewById(R.id.panel_found_user_add_existing);
        // mButtons is an instance field initializer, so it is already non-null here even though it
        // is declared further down.
        mButtons.free_sms = (LinearLayout) rootView.findViewById(R.id.freesms);
        mButtons.free_call = (LinearLayout) rootView.findViewById(R.id.freecall);
        mButtons.free_vid = (LinearLayout) rootView.findViewById(R.id.freevid);
        mButtons.int_sms = (LinearLayout) rootView.findViewById(R.id.int_sms);
        mButtons.int_call = (LinearLayout) rootView.findViewById(R.id.int_call);
        mName = (TextView) rootView.findViewById(R.id.callslog_info_name);
        mAppBarLAyout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        // INVISIBLE rather than GONE, so the presence area still takes up its layout space.
        rootView.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);
        mName.setText(getName());
        mAddUserSection.setVisibility(View.VISIBLE);
        setupSaveFoundUserListener();
        setupToolbar(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls need views bound in onCreateView. The buttons come from mButtons and the list
        // from mCallsLogView.
        loadCallSections();
        loadCalls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler stays null until the user taps one of the two contact panels.
        if(mPhoneBookActionsHandler != null)
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        // This check ignores requestCode, so an OK result from any request started by this
        // fragment finishes the activity.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    private void setupToolbar(View rootView) {
        // With any other host, no toolbar is installed and no offset listener is attached.
        if(getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            ((InnerActivity)getActivity()).setSupportActionBar(toolbar);
            final ActionBar supportActionBar =
                    ((InnerActivity) getActivity()).getSupportActionBar();

            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            // show the title only once the app bar is fully collapsed
            mAppBarLAyout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout,
                        int verticalOffset) {
                    // Example: with a scroll range of 300, a verticalOffset of -300 gives 0, so
                    // the bar is fully collapsed and the title is shown. An offset of -150 gives
                    // 150, which hides the title and re-arms the flag.
                    int actionBarHeight = appBarLayout.getTotalScrollRange();
                    if (actionBarHeight + verticalOffset == 0) {
                        if (mIsAppBarDisplayed) {
                            supportActionBar.setDisplayShowTitleEnabled(true);
                            mIsAppBarDisplayed = false;
                            supportActionBar.setTitle(getName());
                            supportActionBar.setSubtitle(getSubTitle());
                        }
                    } else {
                        supportActionBar.setDisplayShowTitleEnabled(false);
                        mIsAppBarDisplayed = true;
                    }
                }
            });
        }


    }

    /**
     * Subclasses may override this; here the subtitle is empty.
     */
    protected String getSubTitle() {
        return "";
    }

    /**
     * Falls back to the raw number when the event has no display name.
     */
    protected String getName() {
        return eventData.getDisplayName() != null ? eventData.getDisplayName() : eventData.getNumber();
    }

    private void setupSaveFoundUserListener() {
        mAddUserCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new contact closes the screen at once. Adding to an existing contact waits for
                // the picker result in onActivityResult.
                createNewContact();
                getActivity().finish();
            }
        });

        mAddUserAddExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateExistingContact();
            }
        });
    }

    final void updateExistingContact() {
        // The handler is kept so that onActivityResult can route the returned result to it.
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction().setData(eventData).perform(this);
    }

    final void createNewContact() {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(eventData).perform(this);
    }

    /**
     * Sends an SMS invitation through TellFriendUtils to the given address.
     */
    private static void invite(Activity activity, String remoteUri) {
        TellFriendUtils sender = new TellFriendUtils(activity);
        sender.tellBySms(remoteUri);
    }

    private View.OnClickListener provideInviteOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteCurrentNumber();
            }
        };
    }

    final void inviteCurrentNumber() {
        // Passes the plain number, not the remote SIP URI that the call buttons use.
        String number = eventData.getNumber();
        invite(getActivity(), number);
    }


    private void loadCalls() {
        // The adapter is created and attached before the loader starts, so onLoadFinished always
        // has an adapter to receive the cursor.
        mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
        mCallsLogView.setAdapter(mCallsLogAdapter);
        eventData.getNumber();
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(CALLS_LOADER, null, this);
    }

    private void loadCallSections() {
        mCallSection.setVisibility(View.VISIBLE);

        // Only one of the two button sets gets listeners and is made visible. The other set keeps
        // whatever visibility the layout gives it.
        final boolean isPay = eventData.isPay();
        if (isPay) {
            setupIntCallsLogButtons();
        } else {
            setupFreeCallsLogButtons();
        }
    }

    /**
     * The free set uses the remote SIP URI for all three actions. The last argument of
     * makeOutgoingCall selects audio (false) or video (true).
     */
    protected void setupFreeCallsLogButtons() {
        mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(),
                        eventData.getRemoteSipUri(), null));

            }
        });
        mButtons.free_sms.setVisibility(View.VISIBLE);

        mButtons.free_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
            }
        });
        mButtons.free_call.setVisibility(View.VISIBLE);

        mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
            }
        });
        mButtons.free_vid.setVisibility(View.VISIBLE);
    }

    /**
     * The paid set offers messaging and a SIP-to-GSM call, and both go to the same remote SIP URI.
     */
    protected void setupIntCallsLogButtons() {
        mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(),
                        eventData.getRemoteSipUri(), null));
            }
        });
        mButtons.int_sms.setVisibility(View.VISIBLE);

        mButtons.int_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);


            }
        });
        mButtons.int_call.setVisibility(View.VISIBLE);
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Only CALLS_LOADER builds a loader, and any other id returns null.
        Loader<Cursor> result = null;
        switch (i) {
            case CALLS_LOADER:
                // Rows must match both the number and the exact timestamp date, which is passed as
                // a decimal string because selection arguments are strings. Results are sorted
                // newest first.
                result = new CursorLoader(getActivity(), Call.CONTENT_URI, DataColumns.PROJECTION,
                        CALLS_SELECTIONS,
                        new String[] {
                                eventData.getNumber(), Long.toString(eventData.getTimestampDate())
                        }, "timestamp DESC");

                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CALLS_LOADER:
                // Hands the fresh cursor to the adapter, which redraws the list.
                mCallsLogAdapter.changeCursor(cursor);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case CALLS_LOADER:
                // Clears the adapter's cursor so it stops using data that the loader is about to
                // release.
                mCallsLogAdapter.changeCursor(null);
                break;

            default:
                break;
        }

    }

    /**
     * Holds the five action views. They are filled in onCreateView and reach subclasses through
     * the protected mButtons field.
     */
    public class Buttons {
        LinearLayout free_sms;
        LinearLayout free_call;
        LinearLayout free_vid;
        LinearLayout int_sms;
        LinearLayout int_call;

        protected Buttons() {
        }
    }

    protected Buttons mButtons = new Buttons();

    /**
     * Supplies the adapter with a single entry type: key 1 maps to CallEventEntry, so the view
     * type count is 1.
     */
    static class CallsEntryTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap =
                new LinkedHashMap<Integer, EventEntry>();

        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(1, new CallEventEntry());

            // Copies the map's keys in insertion order, so a list index serves as the adapter's
            // view type index.
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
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
        public EventEntry getEntryByType(Integer eventType, Integer expandable) {
            // The expandable flag is ignored. An unknown type returns null.
            return sEventsMap.get(eventType);
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer expandable, Cursor cursor) {
            // Type 1 gives index 0, and any other type gives -1 from indexOf.
            return sEventsList.indexOf(eventType);
        }
    }
}
