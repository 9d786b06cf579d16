/*
 * Builds the options screen for one conversation: mute, saving incoming media, wallpaper,
 * blocking, and shortcuts to gallery, starred messages, locations, custom notifications and
 * personal details. Arguments packed by newInstance are read in onCreate, which also loads the
 * Policy for the login and chat type into mPolicy. onViewCreated binds the views, and
 * loadDataDependentComponents fills them from contact and policy data, attaches listeners and
 * starts three count loaders whose results come back through onLoadFinished. Option changes are
 * written with Policy.save, either on mPolicy or on a freshly fetched Policy, and getChatType
 * decides which rows show and which policy key and intent extras are used.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.Policy.FetchValues;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.wallpaper.WallpaperChooserBottomDialog;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Acts as its own loader callback, so each of the three count queries started in
 * loadDataDependentComponents is created and delivered here.
 */
public class PolicyOptionsChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * FREE_CHAT selects policy index 0 and shows personal details and blocking; GROUP_CHAT selects
     * index 1 and shows recent locations instead.
     */
    public enum ChatType {
        FREE_CHAT,
        GROUP_CHAT
    }

    /**
     * Argument keys written by newInstance and read back in onCreate; KEY_NUMBER is also the extra
     * name used for the starred messages screen.
     */
    private static final String KEY_CONTACT = "contact";
    protected static final String KEY_NUMBER = "number";
    protected static final String KEY_LOGIN = "login";

    /**
     * Loader ids must stay distinct, because onLoadFinished picks the target view by
     * loader.getId() alone.
     */
    protected static final int MESSAGES_COUNT_LOADER = 1;
    protected static final int STARRED_MESSAGES_COUNT = 2;
    protected static final int RECENT_LOCATIONS_COUNT = 3;

    private static final String MUTE_DIALOG_TAG = "MUTE_DIALOG_TAG";

    /**
     * Matched in onActivityResult to recognise the result sent back by the wallpaper chooser
     * dialog.
     */
    private static final int DIALOG_FRAGMENT_REQUEST_CODE = 0;

    /**
     * One aggregate column, so each loader yields a single row whose column 0 holds the count.
     */
    private static final String[] PROJECTION = new String[] {
            "count(events._id)",
    };

    /**
     * Each selection's placeholder is bound to mNumber in onCreateLoader, so every count is
     * limited to this conversation's number.
     */
    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";

    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (3,4)";

    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";

    @SuppressWarnings("NullableProblems")
    private SwitchCompat mSwitchCompatMute;
    @SuppressWarnings("NullableProblems")
    private SwitchCompat mSaveMedia;
    @SuppressWarnings("NullableProblems")
    private TextView mMuteDate;
    @SuppressWarnings("NullableProblems")
    private ImageView mBackgroundImage;
    @SuppressWarnings("NullableProblems")
    private TextView mMediaLinksDocsNumber;
    @SuppressWarnings("NullableProblems")
    private TextView mMStarredMessagesNumber;
    @SuppressWarnings("NullableProblems")
    private TextView mRecentLocationsNumber;
    @SuppressWarnings("NullableProblems")
    private RelativeLayout mMediaLinkAndDocs;
    @SuppressWarnings("NullableProblems")
    private RelativeLayout mStarredMessages;
    @SuppressWarnings("NullableProblems")
    private RelativeLayout mCustomNotifications;
    @SuppressWarnings("NullableProblems")
    private RelativeLayout mRecentLocations;
    @SuppressWarnings("NullableProblems")
    private RelativeLayout mPersonalDetails;
    @SuppressWarnings("NullableProblems")
    private LinearLayout mBackgroundImageButton;
    @SuppressWarnings("NullableProblems")
    private LinearLayout mBlockContact;

    /**
     * Fetched once in onCreate and shared by the mute and wallpaper handlers; the save-media and
     * background display paths fetch a new Policy instead.
     */
    Policy mPolicy;
    Contact mContact;
    protected String mNumber;
    private String mLogin;

    @SuppressWarnings("NullableProblems")
    SwitchCompat mBlockContactSwitch;

    /**
     * Packs the contact, login and number into the arguments bundle, which outlives fragment
     * recreation, rather than into fields.
     */
    public static PolicyOptionsChatFragment newInstance(Contact mContact, String login, String contactNumber) {
        PolicyOptionsChatFragment fragment = new PolicyOptionsChatFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_CONTACT, mContact);
        args.putString(KEY_LOGIN, login);
        args.putString(KEY_NUMBER, contactNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Assumes the fragment was built through newInstance; without arguments getArguments
        // returns null and this line throws.
        mContact = arguments.getParcelable(KEY_CONTACT);
        mLogin = arguments.getString(KEY_LOGIN);
        mNumber = arguments.getString(KEY_NUMBER);
        // Must follow the mLogin assignment, since the policy key is built from mLogin and
        // getChatType.
        mPolicy = getPolicy();
    }

    /**
     * Returns FREE_CHAT here; being protected it can be overridden, and every chat-type branch,
     * policy key and "chattype" extra follows its result.
     */
    protected ChatType getChatType() {
        return ChatType.FREE_CHAT;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.policy_linear_layout ,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMediaLinkAndDocs = (RelativeLayout) view.findViewById(R.id.contact_info_options_media_links_docs_button);
        mMediaLinksDocsNumber = (TextView) view.findViewById(R.id.contact_info_options_media_links_docs_number);
        mPersonalDetails = (RelativeLayout) view.findViewById(R.id.contact_info_options_personal_details);
        mMStarredMessagesNumber = (TextView) view.findViewById(R.id.contact_info_options_starred_messages_number);
        mStarredMessages = (RelativeLayout) view.findViewById(R.id.contact_info_options_starred_messages);
        mCustomNotifications = (RelativeLayout) view.findViewById(R.id.contact_info_options_custom_notifacations);
        mSwitchCompatMute = (SwitchCompat) view.findViewById(R.id.contact_info_options_mute_switch);
        mMuteDate = (TextView) view.findViewById(R.id.contact_info_options_mute_date);
        mBackgroundImage = (ImageView) view.findViewById(R.id.contact_info_options_background_image_image);
        mBackgroundImageButton = (LinearLayout) view.findViewById(R.id.contact_info_options_background_image_button);
        mBlockContactSwitch = (SwitchCompat)view.findViewById(R.id.contact_info_block_contact_switch);
        mSaveMedia = (SwitchCompat) view.findViewById(R.id.contact_info_options_save_incoming_media_switch);
        mRecentLocations = (RelativeLayout) view.findViewById(R.id.contact_info_recent_location_button);
        mRecentLocationsNumber = (TextView) view.findViewById(R.id.contact_info_recent_location_count);
        mBlockContact = (LinearLayout) view.findViewById(R.id.contact_info_options_block_contact);

        // Runs only after every view above is bound, because each setup step dereferences these
        // fields.
        loadDataDependentComponents();
    }

    private void loadDataDependentComponents() {
        setupBlockCheckedState();
        // Switch states are set before setupButtonListeners attaches the mute listener, so
        // restoring a saved mute here does not open the mute dialog.
        invalidateMuteComponents();
        setupBackgroundImage();
        setupButtonListeners();
        setupChatType();
        // Runs after the listeners are attached, so if this changes the switch, the save-media
        // listener fires and stores the value just read.
        setupSaveMediaSwitchState();
        // initLoader reuses a live loader with the same id, so after recreation the last counts
        // are delivered again instead of requerying.
        getLoaderManager().initLoader(MESSAGES_COUNT_LOADER, null, this);
        getLoaderManager().initLoader(STARRED_MESSAGES_COUNT, null, this);
        getLoaderManager().initLoader(RECENT_LOCATIONS_COUNT, null, this);
    }

    private void setupBlockCheckedState() {
        // Only ever checks the switch; with no contact, no buddy phone or an unblocked phone it
        // keeps the layout's initial state.
        if (mContact != null)
        {
            Phone buddyPhone = mContact.getFirstBuddyPhone();
            if (buddyPhone != null && buddyPhone.isBlocked()) {
                mBlockContactSwitch.setChecked(true);
            }
        }
    }

    private void setupButtonListeners() {
        mMediaLinkAndDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMediaLinksDocs();
            }
        });

        mPersonalDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPersonalDetails();
            }
        });

        mStarredMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStarredMessages();
            }
        });

        mCustomNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCustomNotifications();
            }
        });

        mSwitchCompatMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking does not store anything yet; the mute date is saved only when the
                // dialog is confirmed, while unchecking clears and saves at once.
                if (isChecked) {
                    createMuteDialog();
                } else {
                    mPolicy.resetMute();
                    mPolicy.save();
                    invalidateMuteComponents();
                }
            }
        });

        mBackgroundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBackgroundImage();
            }
        });

        // A click listener rather than a checked-change one, so programmatic setChecked calls here
        // and in the revert below never send a request; by the time onClick runs the switch has
        // already toggled, so its state is the requested one.
        mBlockContactSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is read on the UI thread while the fragment is attached,
                // before the worker thread starts.
                final Context context = getContext().getApplicationContext();
                new Thread (new Runnable() { // network request runs off the UI thread
                    @Override
                    public void run() {
                        // Without a contact or buddy phone nothing is sent and the switch is left
                        // as the user toggled it.
                        if (mContact == null || mContact.getFirstBuddyPhone() == null) {
                            return;
                        }
                        final Boolean isChecked = mBlockContactSwitch.isChecked();
                        BlockHttpAction action = new BlockHttpAction(isChecked, mContact.getFirstBuddyPhone().getLogin());
                        HttpActionResponse response =  HttpRequestTask.execute(context, action);
                        // On success the local contact data is updated to match the server; the
                        // batch collects the change and execute applies it.
                        if (response.getStatus() == Status.OK)
                        {
                            BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
                            ContactOperations contactOperations = ContactOperations.updateExistingContact(
                                    context, mContact.getBuddyRawId(), batchOperation);
                            contactOperations.updateBlockPhone(mContact.getFirstBuddyPhone(), isChecked,mContact);
                            batchOperation.execute();

                        } else {
                            // On any non-OK status the switch is flipped back to its previous
                            // state; post moves setChecked onto the view's UI thread.
                            mBlockContactSwitch.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBlockContactSwitch.setChecked(!isChecked);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        mSaveMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckedSaveIncomingMedia(isChecked);
            }
        });

        mRecentLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecentLocations();
            }
        });
    }

    /**
     * Shows the mute dialog and, on confirm, turns the chosen preset into an absolute end date
     * stored in mPolicy.
     */
    final void createMuteDialog() {
        final MuteDialogFragment muteDialog = new MuteDialogFragment();
        muteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
            @Override
            public void onButtonClick(int which) {
                // Periods are added to the current time; for example choosing index 1 at noon on a
                // Monday gives noon the following Monday, and index 0 gives 8 pm the same day.
                Date date = Calendar.getInstance().getTime();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // selected preset mute period
                        switch (muteDialog.getSelectedPeriod()) {
                            case 0:
                                date = DateAndTimeFormater.appendDateHours(date, 8);
                                break;
                            case 1:
                                date = DateAndTimeFormater.appendDateDays(date, 7);
                                break;
                            case 2:
                                date = DateAndTimeFormater.appendDateYears(date, 1);
                                break;
                            // An unknown index leaves the end date at the current time.
                            default:
                                break;

                        }

                        // This call receives the selected period index.
                        mPolicy.setMutePeriodId(muteDialog.getSelectedPeriod());
                        mPolicy.setMuteDate(date);
                        mPolicy.setmMuteButNotifications(muteDialog.isShowNotifications());
                        mPolicy.save();
                        // falls through to refresh the mute views
                    case DialogInterface.BUTTON_NEGATIVE: // clicked cancel
                        // On cancel nothing was saved but the switch is still on; if the policy
                        // has no valid mute this unchecks it, which fires the mute listener's
                        // unchecked branch (resetMute, save, refresh).
                        invalidateMuteComponents();
                        break;
                }
            }
        });
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        muteDialog.show(getChildFragmentManager(), MUTE_DIALOG_TAG);
    }

    /**
     * Sets this fragment as target with DIALOG_FRAGMENT_REQUEST_CODE so the chooser's result
     * reaches onActivityResult; the tag is the one onAttach searches for.
     */
    final void onClickBackgroundImage() {
        WallpaperChooserBottomDialog dialogFragment = new WallpaperChooserBottomDialog();

        dialogFragment.setArguments(getWallpaperChooserBundle());

        Fragment targetFragment = this;
        dialogFragment.setTargetFragment(targetFragment, DIALOG_FRAGMENT_REQUEST_CODE);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "WallpaperChooserBottomDialog");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // After recreation a still-open chooser would still target the old instance; finding it by
        // tag and resetting the target routes its result to this one.
        Fragment wallpaper = getFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        if (wallpaper != null) {
            wallpaper.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
        }
    }

    /**
     * The bundle carries the same login and chat-type index used to fetch mPolicy, so the chooser
     * works on the same policy.
     */
    private Bundle getWallpaperChooserBundle() {
        Bundle bundle = new Bundle();

        FetchValues fetchValues = getPolicyFetchValues();

        FetchValues.addPolicyFetchValues(bundle, fetchValues);
        return bundle;
    }

    final void invalidateMuteComponents() {
        // A valid mute shows its formatted end date and checks the switch; otherwise the date is
        // hidden and the switch unchecked, which fires the mute listener only if the state
        // actually changes.
        if (mPolicy.isMuteEnabledAndValidate()) {
            String date = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), mPolicy.getMuteDate());
            mMuteDate.setText(date);
            mMuteDate.setVisibility(View.VISIBLE);
            setMuteSwitchChecked(true);
        } else {
            mMuteDate.setVisibility(View.GONE);
            setMuteSwitchChecked(false);
        }
    }

    private void setupSaveMediaSwitchState() {
        // Reads a freshly fetched Policy, not mPolicy.
        mSaveMedia.setChecked(getPolicy().enableSaveIncomingMedia());
    }

    private void setMuteSwitchChecked(boolean checked) {
        mSwitchCompatMute.setChecked(checked);
    }

    /**
     * Creates a repository and fetches on every call; nothing is cached, so each caller gets a new
     * Policy object.
     */
    private Policy getPolicy(){
        FetchValues fetchValues = getPolicyFetchValues();

        return new PoliciesRepository().fetch(fetchValues);
    }

    final void onClickCustomNotifications() {
        Intent intent = new Intent(getActivity(), CustomNotificationsActivity.class);

        FetchValues fetchValues = getPolicyFetchValues();

        FetchValues.addPolicyFetchValues(intent, fetchValues);

        getActivity().startActivity(intent);
    }

    final void onClickStarredMessages() {
        Intent intent = new Intent(getActivity(), StarredMessagesActivity.class);
        // The starred messages screen reads the number under KEY_NUMBER, while the gallery and map
        // screens below use "contactnumber".
        intent.putExtra(KEY_NUMBER, mNumber);
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }

    final void onClickMediaLinksDocs() {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("contactnumber", mNumber);
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }

    final void onClickRecentLocations() {
        Intent intent = new Intent(getActivity(), MapActivityMultiMarkers.class);

        intent.putExtra("contactnumber", mNumber);
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }

    /**
     * Fetches a fresh Policy so only the save-media setting is changed and saved, independent of
     * mPolicy.
     */
    final void onCheckedSaveIncomingMedia(boolean checked) {
        Policy policy = getPolicy();
        policy.setSaveIncomingMedia(checked);
        policy.save();
    }

    protected void setMediaLinksAndDocsCount (int count) {
        // Zero shows the "none" string instead of a digit; a count of 5 is shown as "5". The two
        // setters below follow the same rule.
        if (count == 0) {
            mMediaLinksDocsNumber.setText(R.string.contact_info_none);
        } else {
            mMediaLinksDocsNumber.setText(String.valueOf(count));
        }
    }

    protected void setStarredMessagesCount (int count) {
        if (count == 0) {
            mMStarredMessagesNumber.setText(R.string.contact_info_none);
        } else {
            mMStarredMessagesNumber.setText(String.valueOf(count));
        }
    }

    protected void setRecentLocationsCount (int count) {
        if (count == 0) {
            mRecentLocationsNumber.setText(R.string.contact_info_none);
        } else {
            mRecentLocationsNumber.setText(String.valueOf(count));
        }
    }

    final void onClickPersonalDetails() {
        Intent intent = new Intent(getActivity(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.setExtraLogin(intent, mLogin);
        getActivity().startActivity(intent);
    }

    private void setupChatType() {
        // Group chats hide personal details and blocking and show recent locations; free chats do
        // the reverse.
        if (getChatType() == ChatType.GROUP_CHAT) {
            mPersonalDetails.setVisibility(View.GONE);
            mRecentLocations.setVisibility(View.VISIBLE);
            mBlockContact.setVisibility(View.GONE);
        } else {
            mPersonalDetails.setVisibility(View.VISIBLE);
            mRecentLocations.setVisibility(View.GONE);
            mBlockContact.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The chat type becomes the policy index: FREE_CHAT gives 0 and every other type gives 1,
     * paired with mLogin as the lookup key.
     */
    private FetchValues getPolicyFetchValues() {
        return getChatType() == ChatType.FREE_CHAT
                ? new FetchValues(mLogin, 0)
                : new FetchValues(mLogin, 1);
    }

    private void setupBackgroundImage() {
        // Also used after removal, when the stored image is the empty string, so the loader is
        // given that string for the thumbnail.
        String backgroundImage = getPolicy().getBackgroundImage();
        AppImageLoader.getInstance().displayImage(backgroundImage, mBackgroundImage, AppImageLoader.OPTIONS_POLICY_THUMB_WALLPAPER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DIALOG_FRAGMENT_REQUEST_CODE:
                switch (resultCode) {
                    case 0: // wallpaper chosen
                        Uri uri = data.getParcelableExtra("extra_uri");
                        // Saved before setupBackgroundImage because that method refetches the
                        // policy from the repository rather than reading mPolicy.
                        mPolicy.setBackgroundImage(uri.toString(), true);
                        mPolicy.save();
                        setupBackgroundImage();
                        break;
                    case 1: // wallpaper removed
                        mPolicy.setBackgroundImage("", true);
                        mPolicy.save();
                        setupBackgroundImage();
                        break;
                }
                break;
        }
        // super runs for every request code, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        // An id outside the three constants falls through and returns null.
        CursorLoader cursorLoader = null;
        Uri uri;
        switch (loaderId) {
            case MESSAGES_COUNT_LOADER:
                uri = Message.CONTENT_URI;
                cursorLoader = new CursorLoader(getActivity(), uri, PROJECTION, IMAGE_AND_DOCS_SELECTIONS, new String[] {mNumber}, null);
                break;
            case STARRED_MESSAGES_COUNT:
                uri = Message.CONTENT_URI;
                cursorLoader = new CursorLoader(getActivity(), uri, PROJECTION, STARRED_MESSAGES_SELECTION, new String[] {mNumber}, null);
                break;
            case RECENT_LOCATIONS_COUNT:
                uri = Message.CONTENT_URI;
                cursorLoader = new CursorLoader(getActivity(), uri, PROJECTION, RECENT_LOCATIONS_SELECTION, new String[] {mNumber}, null);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case MESSAGES_COUNT_LOADER:
                // On an empty cursor moveToFirst is false and the current text is left unchanged;
                // the other two cases follow the same rule.
                if (data.moveToFirst()) {
                    int index = 0;
                    // Column 0 is the count(events._id) value from PROJECTION.
                    int moviesCount = data.getInt(index);
                    setMediaLinksAndDocsCount(moviesCount);
                }
                break;
            case STARRED_MESSAGES_COUNT:
                if (data.moveToFirst()) {
                    int index = 0;
                    int moviesCount = data.getInt(index);
                    setStarredMessagesCount(moviesCount);
                }
                break;
            case RECENT_LOCATIONS_COUNT:
                if (data.moveToFirst()) {
                    int index = 0;
                    int moviesCount = data.getInt(index);
                    setRecentLocationsCount(moviesCount);
                }
                break;
        }
    }

    /**
     * Empty because no cursor is kept: each count is copied into its TextView in onLoadFinished,
     * so nothing needs releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
