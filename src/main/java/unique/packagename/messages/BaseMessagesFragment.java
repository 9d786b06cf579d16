/*
 * Drives a chat screen for one receiver: the message list, the compose bar, voice recording,
 * attachment pickers and in-list search. onCreateView resolves the receiver, builds the recorder
 * and wires the widgets; onActivityCreated restores the draft and starts the cursor loader whose
 * results feed the sectioned adapter. Checked rows open a contextual bar whose actions are a
 * bitmask shared by every selected event, then run once for the whole selection or once per event.
 * Outgoing text, link, location, document and attachment events are built here, stamped with the
 * subclass's message type and any pending reply target, and saved for processing. mIsTyping,
 * eventDataReplay and the static mPhotoImageUri carry state between separate callbacks, so their
 * set and clear points below must stay paired.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.AudioTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.view.EventsWithSectionAdapter;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.picker.MessageActionPickerFragment;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerListener;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.EmotIconsPicker;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

/**
 * Acts as its own loader callbacks, click listener for the send and emoticon buttons, recorder
 * state listener and emoticon picked listener, so all those callbacks land on this fragment's
 * methods.
 */
public abstract class BaseMessagesFragment extends VippieListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        Recorder.OnStateChangedListener, EmotIconsPicker.IEmotIconPickedListener {

    private static final String TAG = "BaseMessagesFragment";

    /**
     * Id 0 is the same value as the main list loader started in onActivityCreated.
     */
    public static final int ALL_MESSAGES = 0;
    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";
    protected static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
    protected static final String EXTRA_SEARCH_TIMESTAMP = "EXTRA_SEARCH_TIMESTAMP";
    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";
    public static final String EXTRA_PLAIN_TEXT_ATTACHMENT = "EXTRA_PLAIN_TEXT_ATTACHMENT";
    public static final String EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP = "EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP";
    /**
     * Loader ids that share this fragment's callbacks with the main list loader (id 0);
     * onLoadFinished here swaps the adapter cursor for whichever loader finishes, so each id must
     * stay distinct from 0 and from the others.
     */
    public static final int JUMP_TO_POSITION = 1;
    public static final int GO_TO_POSITION = 2;
    public static final int FORWARD_SEARCH = 3;
    public static final int BACKWARD_SEARCH = 4;
    /**
     * Request codes for startActivityForResult; every value is distinct so onActivityResult can
     * branch on them. PICK_MULTI_ATTACHMENTS and PICK_VCARD_CONTACT are the codes of the follow-up
     * screens that camera, gallery, video and contact picks are sent on to.
     */
    public static final int PICK_AUDIO_FROM_RECORD = 0;
    public static final int PICK_IMAGE_FROM_CAMERA = 2;
    public static final int PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY = 3;
    public static final int CROP_FROM_CAMERA = 6;
    public static final int PICK_VIDEO_FROM_RECORD = 5;
    public static final int PICK_LOCATION_FROM_MAPS = 8;
    public static final int PICK_MULTI_ATTACHMENTS = 9;
    public static final int PICK_VCARD_CONTACT = 10;
    public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 7;
    public static final int PICK_CONTACT_FOR_SHARE = 31;
    public static final int PICK_DOCUMENT = 32;

    /**
     * Filter for a text search in which each clause pairs a data column with the subtype matched
     * against it, so each subtype is searched in its own column. It holds six ? placeholders, so a
     * query using it must bind six LIKE arguments.
     */
    protected static final String SEARCH_SELECTION = "((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";

    private static final int MEDIA_TYPE_VIDEO = 2;
    public static final String MEDIA_PROVIDER = "content://com.android.providers.media.documents";
    public static final String GOOGLE_PHOTOS_PROVIDER = "content://com.google.android.apps.photos.content";
    protected PopupWindow mAttachmentsActionsPw;
    /**
     * An internal Uri used as a temporary store for the image captured by the
     * camera app.
     */
    protected static Uri mPhotoImageUri;
    private static final String BACK_STACK_EXTRA_FRAGMENT = "BACK_STACK_EXTRA_FRAGMENT";
    public static final String MULTI_CAPTURE_URIS = "multi_uris";
    /**
     * Up to this many items get SHOW_AS_ACTION_ALWAYS in the contextual bar; see
     * setParamsForActionMenu.
     */
    private static final int MAX_CAB_ACTION_ITEMS = 5;
    private static final boolean SHOW_CALL_ACTION_IN_CAB = false;
    /**
     * Bundle key for the unsent draft read back in handleSaveInstanceState.
     */
    private static final String SAVED_MSG = "saved_msg";

    protected View activityRootView;
    protected View mBottomMainPanel;
    protected EditText mMessageEditText;
    protected ImageButton mMessageSendButton;
    /**
     * Event the next outgoing message replies to: set by showReplay, attached by every send path
     * through setEventDataReplay, and cleared by hideReplay after a send.
     */
    protected EventData eventDataReplay;
    /**
     * Shared by the text watcher and handleEditTextFocus so a typing notice is sent only when the
     * state flips, not on every keystroke or focus event.
     */
    protected boolean mIsTyping;
    protected ImageButton mMessagePicoCandyButton;
    protected EventsWithSectionAdapter mAdapter;
    protected Handler mHandler = new Handler();
    EventsSearchQuery mQueryParams;
    /**
     * Starting point for forward and backward search; -1 means start from the visible rows
     * instead.
     */
    protected long search_timestamp = -1;
    /**
     * Timestamp to jump to once the list first loads; -1 means none. Read from the activity intent
     * in onActivityCreated and reset after use in onLoadFinished.
     */
    private long mJumpToTimestamp = -1;
    private Recorder mRecorder = null;
    /**
     * Recording limit in seconds; updateTimerView stops the recorder on reaching it and scales the
     * progress bar against it.
     */
    private static final int RECORD_MAX_TIME = 30;
    private static final String RECORD_TIME_FORMAT = "%s:%s";
    private TextView mRecTime;
    private LinearLayout mRecProgressContainer;
    private ProgressBar mRecProgressBar;
    /**
     * Up-minus-down X distance below which a recording is dropped instead of sent, which means a
     * finger lifted more than 500 pixels to the right of where it went down.
     */
    private static final float SWIPE_DISCARD_REC_MIN_DISTANCE = -500;
    private ImageButton mMessageAttachmentButton;
    private ImageButton mRecordVoiceButton;
    private HorizontalEmotIconsPicker mEmotIconsPicker;
    /**
     * Sticker box state; only openPicoCandy and closePicoCandy change it.
     */
    private boolean candyBoxVisible;
    private FrameLayout mReplayLayout;
    private View replayView;
    /**
     * Output file handed to the video capture app; read back when PICK_VIDEO_FROM_RECORD returns.
     */
    private Uri mVideoFileUri;
    /**
     * Holds this fragment so the search bar can drive the shared query, the adapter redraw and the
     * search loaders.
     */
    protected ActionMode.Callback mActionModeSearchCallback = new SearchCallback(this);
    /**
     * Created with the send button and given the message field to monitor.
     */
    protected ViewEnableController mViewEnableController;

    /**
     * Menu item ids are distinct powers of two so one int can hold any set of them;
     * buildContextMenu ANDs these sets and isCollectionHandleMenuItem tests membership with a
     * bitwise AND.
     */
    private static final int MENU_ITEM_CALL = 1;
    private static final int MENU_ITEM_RESEND = 2;
    private static final int MENU_ITEM_DELETE = 4;
    private static final int MENU_ITEM_STAR = 16;
    private static final int MENU_ITEM_UNSTAR = 32;
    private static final int MENU_ITEM_SHARE = 64;
    private static final int MENU_ITEM_COPY = 8;
    private static final int MENU_ITEM_INFO = 128;
    private static final int MENU_ITEM_FORWARD = 256;
    private static final int MENU_ITEM_REPLAY = 512;
    private static final int MENU_NO_ITEM = 0;

    /**
     * Items that act on the whole selection at once rather than per event: 512|256|128|64|8 gives
     * 968.
     */
    private static final int MENU_COLLECTION_HANDLE_ITEMS = MENU_ITEM_REPLAY | MENU_ITEM_FORWARD |
            MENU_ITEM_INFO | MENU_ITEM_SHARE | MENU_ITEM_COPY;
    /**
     * Every item: 968|1|2|4|16|32 gives 1023, the starting set that buildContextMenu narrows for
     * each selected event.
     */
    private static final int MENU_ALL_ITEMS = MENU_COLLECTION_HANDLE_ITEMS | MENU_ITEM_CALL | MENU_ITEM_RESEND
            | MENU_ITEM_DELETE | MENU_ITEM_STAR | MENU_ITEM_UNSTAR;

    /**
     * Set from the EXTRA_ATTACHMENT flag in handleAttachmentExtra.
     */
    private boolean mLockedAttachments;
    /**
     * Builds the small reply preview shown above the compose bar; see showReplay.
     */
    private BaseMessagesFragment.TinyEntryTypeProvider tinyEntryTypeProvider;
    /**
     * Receiver of this conversation, resolved once in handleUri before any widget reads it.
     */
    private SipUri mReceiverUri;
    /**
     * Last picker shown, kept so resolverShowDismissMessageActionPicker can tell whether it is on
     * screen.
     */
    private MessageActionPickerFragment messageActionPickerFragment;

    protected SipUri getReceiverUri() {
        return mReceiverUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before initBasicWidgets, which calls getReceiverUri().isExternal() and so needs
        // a non-null receiver.
        handleUri();
        tinyEntryTypeProvider = new TinyEntryTypeProvider();
        View view = inflater.inflate(getLayout(), container, false);

        KeyguardUtil.addPermanentUnlockParams(getActivity());

        // The recorder is created before the widgets so the record button's touch handler always
        // has one to use.
        initVariables();
        initBasicWidgets(view);
        return view;
    }

    /**
     * Arguments win over the activity intent. Each source is tried first as a parcelable under
     * EXTRA_URI, then as a string under EXTRA_URI_STRING turned back into a SipUri. When arguments
     * exist but hold neither key, the intent is not consulted and the receiver stays null.
     */
    private void handleUri() {
        if (getArguments() != null) {
            mReceiverUri = getArguments().getParcelable("EXTRA_URI");
            if (mReceiverUri == null) {
                mReceiverUri = ObjectUtil.stringToObject(getArguments().getString("EXTRA_URI_STRING"), SipUri.class);
            }
        } else {
            mReceiverUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if (mReceiverUri == null) {
                mReceiverUri = ObjectUtil.stringToObject(
                        getActivity().getIntent().getStringExtra("EXTRA_URI_STRING"), SipUri.class);
            }
        }
    }

    /**
     * A null path means the default gradient. A path whose file exists is decoded through the
     * media store and set on the root view, falling back to the gradient if decoding throws; a
     * path whose file is missing leaves the current background as it is. Called from onResume, so
     * a changed background shows when the screen comes back.
     */
    protected void setupBackgroundImage() {
        Uri backgroundUriPath = getBackgroundUriPath();
        if (backgroundUriPath == null) {
            setBackgroundDefault();
        } else {
            File file = new File(backgroundUriPath.getPath());
            if (file.exists()) {
                try {
                    Bitmap bMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), backgroundUriPath);
                    BitmapDrawable bDrawable = new BitmapDrawable(bMap);
                    if (activityRootView != null) {
                        activityRootView.setBackgroundDrawable(bDrawable);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "setupBackgBackground ", e);
                    setBackgroundDefault();
                }
            }
        }
    }

    private void setBackgroundDefault() {
        if (activityRootView != null) {
            activityRootView.setBackgroundDrawable(this.getResources().
                    getDrawable(R.drawable.bg_gradient));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the draft into the message field made in onCreateView, before the list is set
        // up and the loader starts.
        handleSaveInstanceState(savedInstanceState);
        setupListView();
        super.onActivityCreated(savedInstanceState);
        // Starts the main list loader; its cursor reaches the adapter in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // A missing extra yields -1, which onLoadFinished treats as no jump.
        mJumpToTimestamp = getActivity().getIntent().
                getLongExtra(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1);
    }

    protected void setupListView() {
        registerForContextMenu(getListView());
        getListView().setOnTouchListener(getOnTouchListView());
        // Image loading pauses while the list is scrolled or flung.
        getListView().setOnScrollListener(new PauseOnScrollListener
                (AppImageLoader.getInstance(), true, true));
        // Long-press starts a multi-select action mode whose listener below keeps the title and
        // menu in step with the checked rows.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setSelector(R.drawable.messages_row_bg_selector);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id,
                                                  boolean checked) {
                // The title shows the checked count, and invalidate re-runs onPrepareActionMode so
                // the menu follows the new selection.
                mode.setTitle(getString(R.string.button_selected, getListView().getCheckedItemCount()));
                mode.invalidate();
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // The selection is read again at click time rather than reused from when the menu
                // was built.
                return handleContextMenuWrapped(item, getSelectedEvents());
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.messages_cab_options, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Rebuilt on every prepare (each check change), from the current selection; the mode
                // is prepared once before the long-pressed row is checked.
                final ArrayList<EventData> sourceEventDatas = getSelectedEvents();
                menu.clear();
                // buildContextMenu reads the first event, so it must not see an empty list; an
                // empty selection leaves the bar with no items.
                if (!sourceEventDatas.isEmpty()) {
                    buildContextMenu(menu, sourceEventDatas);
                }
                return true;
            }
        });
    }

    /**
     * The checked positions are cloned before reading. Each checked row's type and subtype pick
     * the event factory. Rows with no factory are skipped, so the result can be shorter than the
     * checked count, or empty.
     */
    @SuppressWarnings("ConstantConditions")
    final ArrayList<EventData> getSelectedEvents() {
        ArrayList<EventData> sourceEventDatas = new ArrayList<>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Cursor item = (Cursor) mAdapter.getItem(checked.keyAt(i));
                IEventFactory factoryByType = EventFactoryProvider.getFactoryByType(item.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), item.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                if (factoryByType!=null) {
                    sourceEventDatas.add(factoryByType.newData(item));
                }
            }
        }
        return sourceEventDatas;
    }

    /**
     * Collection items run once with the whole selection; any other item runs once per selected
     * event, so delete, star, unstar and resend touch each event. Both paths report the click as
     * handled.
     */
    final boolean handleContextMenuWrapped(MenuItem item, ArrayList<EventData> sourceEventDatas) {
        if (isCollectionHandleMenuItem(item)) {
            handleMessagesByMenuItemId(item, sourceEventDatas);
            return true;
        }
        for (EventData sourceEventData : sourceEventDatas) {
            handleMsgByMenuItemId(item, sourceEventData);
        }
        return true;
    }

    /**
     * True when the id's bit lies in MENU_COLLECTION_HANDLE_ITEMS: forward gives 256 & 968 = 256,
     * delete gives 4 & 968 = 0.
     */
    private boolean isCollectionHandleMenuItem(MenuItem item) {
        return (item.getItemId() & MENU_COLLECTION_HANDLE_ITEMS) != 0;
    }

    /**
     * Info, replay and share act on the first selected event only, so the list must not be empty
     * for them; forward and copy take the whole list.
     */
    private boolean handleMessagesByMenuItemId(MenuItem item, ArrayList<EventData> sourceEventDatas) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_ITEM_CALL:
                makeCall();
                result = true;
                break;
            case MENU_ITEM_INFO:
                showMessageInfo(sourceEventDatas.get(0));
                result = true;
                break;
            case MENU_ITEM_REPLAY:
                showReplay(sourceEventDatas.get(0));
                result = true;
                break;
            case MENU_ITEM_FORWARD:
                forwardAttachments(sourceEventDatas);
                result = true;
                break;
            case MENU_ITEM_COPY:
                copyMessageToClipboard(sourceEventDatas);
                result = true;
                break;
            case MENU_ITEM_SHARE:
                shareAttachment(sourceEventDatas.get(0));
                result = true;
                break;
        }
        return result;
    }

    private void showMessageInfo(EventData sourceEventData) {
        startActivity(EventDetailsActivity.newInstance(getActivity(), sourceEventData));
    }

    /**
     * Joins each event's data1 column with newlines, none after the last, and replaces the
     * clipboard contents; events holding "hi" and "ok" give "hi", a newline, then "ok".
     */
    private void copyMessageToClipboard(List<EventData> sourceEventDatas) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < sourceEventDatas.size(); i++) {
            stringBuilder.append(sourceEventDatas.get(i).getData("data1"));
            if (i < sourceEventDatas.size() - 1) {
                stringBuilder.append("\n");
            }
        }
        clipboardManager.setText(stringBuilder.toString());
    }

    /**
     * The item must already be in the menu. Size is checked right after each add, so the first
     * five items added show always and the sixth onward only if room, which makes
     * buildContextMenu's add order decide what overflows.
     */
    private MenuItem setParamsForActionMenu(Menu menu, int itemId, int icon) {
        MenuItem menuItem = menu.findItem(itemId).setIcon(icon);
        if (menu.size() <= MAX_CAB_ACTION_ITEMS) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return menuItem;
    }

    /**
     * The recording path is built once per view: the attachments folder plus the current date's
     * default string form and .3gp.
     */
    protected void initVariables() {
        mHandler = new Handler();
        Calendar cal = Calendar.getInstance();
        String url = StorageUtils.getFolder("attachments/") + cal.getTime() + ".3gp";
        final Uri fileUri = Uri.fromFile(new File(url));
        mRecorder = new Recorder(fileUri.getPath());
        mRecorder.setOnStateChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackgroundImage();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the call item is consumed, and only when the menu came from a list row and this
        // fragment is the one visible to the user; everything else goes to the superclass.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null && getUserVisibleHint()) {
            switch (item.getItemId()) {
                case MENU_ITEM_CALL:
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Each add method is first called with a null menu, which only returns the bit it would add
     * for that event; ANDing these over the selection keeps only actions valid for every event,
     * which are then added for the first event in a fixed order. For one text event and one image
     * event, copy holds only for text and share only for the image, so neither is shown.
     */
    protected void buildContextMenu(Menu menu, List<EventData> sourceEventDatas) {
        boolean showButtonReplay = showButtonReplay(sourceEventDatas);
        int commonMenuItems = MENU_ALL_ITEMS;
        EventData event = sourceEventDatas.get(0);
        for (EventData sourceEventData : sourceEventDatas) {
            int menuItems = MENU_NO_ITEM;
            menuItems |= addCopyToClipboardAction(null, sourceEventData);
            menuItems |= addResendAction(null, sourceEventData);
            menuItems |= addShareAction(null, sourceEventData);
            menuItems |= addStarAction(null, sourceEventData);
            menuItems |= addDeleteAction(null, sourceEventData);
            menuItems |= addInfoAction(null, sourceEventData);
            menuItems |= addForwardAction(null, sourceEventData);
            if (showButtonReplay) {
                menuItems |= addReplayAction(null, sourceEventData);
            }
            commonMenuItems &= menuItems;
        }
        // Replay is added first, so it is always among the items shown as actions.
        if (showButtonReplay && needAction(commonMenuItems, MENU_ITEM_REPLAY)) {
            addReplayAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_SHARE)) {
            addShareAction(menu, event);
        }
        // Each event yields exactly one of star or unstar, so this passes only when all selected
        // events agree; a mix of starred and unstarred clears both bits and hides the item. The
        // first event then decides which one is added.
        if (needAction(commonMenuItems, MENU_ITEM_STAR | MENU_ITEM_UNSTAR)) {
            addStarAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_DELETE)) {
            addDeleteAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_INFO)) {
            addInfoAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_FORWARD)) {
            addForwardAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_COPY)) {
            addCopyToClipboardAction(menu, event);
        }
        if (needAction(commonMenuItems, MENU_ITEM_RESEND)) {
            addResendAction(menu, event);
        }
    }

    /**
     * Replay needs exactly one selected event; incoming events always qualify.
     */
    private boolean showButtonReplay(List<EventData> sourceEventDatas) {
        boolean showReplayButton = true;
        if (sourceEventDatas.size() == 1) {
            EventData event = sourceEventDatas.get(0);
            if (!event.isIncoming()) {
                // outgoing events may be replied to only once sent, delivered or displayed
                showReplayButton = false;
                showReplayButton |= event.getState() == EventsContract.Message.OutgoingStatus.SENT;
                showReplayButton |= event.getState() == EventsContract.Message.OutgoingStatus.DELIVERED;
                showReplayButton |= event.getState() == EventsContract.Message.OutgoingStatus.DISPLAYED;
            }
        } else {
            showReplayButton = false;
        }
        return showReplayButton;
    }

    private boolean needAction(int actions, int currentAction) {
        return (actions & currentAction) != 0;
    }

    /**
     * Offered for every event, so delete survives any selection.
     */
    protected int addDeleteAction(Menu menu, EventData sourceEventData) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete);
        }
        return MENU_ITEM_DELETE;
    }

    /**
     * Only for a single outgoing event; the selection size is read from the list here, not from
     * the caller's list.
     */
    protected int addInfoAction(Menu menu, EventData sourceEventData) {
        int result;
        if (sourceEventData.isIncoming() || getSelectedEvents().size() != 1) {
            result = MENU_NO_ITEM;
        } else {
            if (menu != null) {
                menu.add(0, MENU_ITEM_INFO, 0, R.string.messages_menu_info_label);
                setParamsForActionMenu(menu, MENU_ITEM_INFO, R.drawable.ic_info);
            }
            result = MENU_ITEM_INFO;
        }
        return result;
    }

    /**
     * @param menu - menu object
     */
    protected int addForwardAction(Menu menu, EventData sourceEventData) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward);
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
        }
        return MENU_ITEM_FORWARD;
    }

    /**
     * Offered only for events of type 3 or 4.
     */
    protected int addCallAction(Menu menu, EventData sourceEventData) {
        int result;
        if (sourceEventData.getType() != 3 &&
                sourceEventData.getType() != 4) {
            result = MENU_NO_ITEM;
        } else {
            if (menu != null) {
                menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
                setParamsForActionMenu(menu, MENU_ITEM_CALL, R.drawable.contact_info_free_call);
            }
            result = MENU_ITEM_CALL;
        }
        return result;
    }

    /**
     * Only events of subtype 0 offer copy; addShareAction takes exactly the other subtypes, so a
     * single event offers one or the other.
     */
    protected int addCopyToClipboardAction(Menu menu, EventData sourceEventData) {
        int result;
        if (sourceEventData.getSubtype() != 0) {
            result = MENU_NO_ITEM;
        } else {
            if (menu != null) {
                menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
                setParamsForActionMenu(menu, MENU_ITEM_COPY, R.drawable.ic_copy);
            }
            result = MENU_ITEM_COPY;
        }
        return result;
    }

    /**
     * Shown only for outgoing events in error whose type is 3 or 4; every other type ends false
     * through the switch.
     */
    protected int addResendAction(Menu menu, EventData sourceEventData) {
        boolean showResend = sourceEventData.isError() && !sourceEventData.isIncoming();
        switch (sourceEventData.getType()) {
            case 3:
            case 4:
                showResend = showResend && true;
                break;
            default:
                showResend = showResend && false;
                break;
        }
        if (showResend) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
                setParamsForActionMenu(menu, MENU_ITEM_RESEND, R.drawable.ic_action_notification_sms_failed);
            }
            return MENU_ITEM_RESEND;
        }
        return MENU_NO_ITEM;
    }

    protected int addReplayAction(Menu menu, EventData sourceEventData) {
        if (menu != null) {
            menu.add(0, MENU_ITEM_REPLAY, 0, R.string.menu_resend);
            setParamsForActionMenu(menu, MENU_ITEM_REPLAY, R.drawable.ic_replay);
        }
        return MENU_ITEM_REPLAY;
    }


    protected int addShareAction(Menu menu, EventData sourceEventData) {
        if (sourceEventData.getSubtype() != 0) {

            if (menu != null) {
                menu.add(0, MENU_ITEM_SHARE, 0,
                        getString(R.string.contact_info_share));
                setParamsForActionMenu(menu, MENU_ITEM_SHARE, R.drawable.ic_share);
            }
            return MENU_ITEM_SHARE;
        }
        return MENU_NO_ITEM;
    }

    /**
     * A starred event offers unstar and an unstarred one offers star, never both; the icon is what
     * tells them apart.
     */
    protected int addStarAction(Menu menu, EventData sourceEventData) {
        int result;
        if (sourceEventData.isStar()) {
            if (menu != null) {
                menu.add(0, MENU_ITEM_UNSTAR, 0, R.string.button_start_gc);
                setParamsForActionMenu(menu, MENU_ITEM_UNSTAR, R.drawable.ic_starred_message_off);
            }
            result = MENU_ITEM_UNSTAR;
        } else {
            if (menu != null) {
                menu.add(0, MENU_ITEM_STAR, 0, R.string.button_start_gc);
                setParamsForActionMenu(menu, MENU_ITEM_STAR, R.drawable.ic_starred_message);
            }
            result = MENU_ITEM_STAR;
        }

        return result;
    }

    /**
     * Subtypes the tiny provider does not know give no preview and leave any current reply target
     * untouched. Otherwise the old preview view is removed before a new one is built, the event
     * becomes the reply target for the next send, and the preview's cancel clears it through
     * hideReplay.
     */
    protected void showReplay(EventData sourceEventData) {
        TinyEventEntry eventEntry = tinyEntryTypeProvider.getEntryByType(sourceEventData.getSubtype());
        if (eventEntry == null) {
            return;
        }
        eventEntry.setTinyEventEntryListener(new TinyEventEntry.TinyEventEntryListener() {
            @Override
            public void cancel() {
                hideReplay();
            }
        });

        if (replayView != null) {
            mReplayLayout.removeAllViewsInLayout();
        }
        replayView = eventEntry.newView(LayoutInflater.from(getContext()), mReplayLayout);
        eventDataReplay = sourceEventData;
        eventEntry.bindView(replayView, eventDataReplay);
        mReplayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the target matters: every send path attaches eventDataReplay to the new message, so
     * a stale one would mark later messages as replies.
     */
    protected void hideReplay() {
        eventDataReplay = null;
        mReplayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mAdapter.onItemSelected(position, v, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any recording in progress when the fragment leaves the foreground; the held sample
        // is not sent.
        mRecorder.stop();
    }

    /**
     * Subclasses report whether the receiver is blocked; outgoing link, document and location
     * messages are then saved in the BLOCKED state.
     */
    protected abstract boolean checkIsBlocked();

    /**
     * Per-event actions; an id not listed returns false, a result handleContextMenuWrapped does
     * not read.
     */
    private boolean handleMsgByMenuItemId(MenuItem item, EventData sourceEventData) {
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_ITEM_RESEND:
                resendMessage(sourceEventData);
                break;
            case MENU_ITEM_CALL:
                makeCall();
                break;
            case MENU_ITEM_STAR:
                addStarToMessage(sourceEventData);
                break;
            case MENU_ITEM_DELETE:
                addToDeleteMessage(sourceEventData);
                break;
            case MENU_ITEM_COPY:
                copyMessageToClipboard(sourceEventData);
                break;
            case MENU_ITEM_UNSTAR:
                removeStarFromMessage(sourceEventData);
                break;
            case MENU_ITEM_SHARE:
                shareAttachment(sourceEventData);
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Star, unstar and delete each change one flag and save through saveAndFinishProcessing;
     * delete marks the event rather than removing its row here.
     */
    private void removeStarFromMessage(EventData sourceEventData) {
        sourceEventData.setStar(false);
        sourceEventData.saveAndFinishProcessing(getContext());
    }

    private void addStarToMessage(EventData sourceEventData) {
        sourceEventData.setStar(true);
        sourceEventData.saveAndFinishProcessing(getContext());
    }

    private void addToDeleteMessage(EventData sourceEventData) {
        sourceEventData.setDeleted(true);
        sourceEventData.saveAndFinishProcessing(getContext());
    }


    /**
     * Only image attachments are shared, by pointing a send intent at the original file path with
     * a file scheme; any other event shows the share-failed toast.
     */
    protected void shareAttachment(EventData sourceEventData) {
        ImageAttachmentEventData imageAttachmentEventData = null;
        if (sourceEventData instanceof ImageAttachmentEventData) {
            imageAttachmentEventData = (ImageAttachmentEventData) sourceEventData;
        }

        if (imageAttachmentEventData != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String originFilePath = imageAttachmentEventData.getOrigPath();
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + originFilePath));
            shareIntent.setType(imageAttachmentEventData.getAttachmentContentType());
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_quit)));
        } else {
            Toast.makeText(getActivity(), getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
        }
    }

    protected void forwardAttachments(ArrayList<EventData> sourceEventData) {
        startActivity(ForwardMessagesActivity.newInstance(getActivity(), sourceEventData));
    }

    private void copyMessageToClipboard(EventData sourceEventData) {
        copyMessageToClipboard(arrayFromMessage(sourceEventData));
    }

    /**
     * Wraps one event so the single-event copy goes through the same joining code as a
     * multi-select copy.
     */
    @NonNull
    protected List<EventData> arrayFromMessage(EventData sourceEventData) {
        List<EventData> eventDatas = new ArrayList<>();
        eventDatas.add(sourceEventData);
        return eventDatas;
    }


    @Override
    public void onDestroyView() {
        // Detaches the scroll listener and releases the adapter before the list view is torn down.
        getListView().setOnScrollListener(null);
        mAdapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Subclasses may inflate another layout, but initBasicWidgets expects every id it looks up to
     * exist in it.
     */
    protected int getLayout() {
        return R.layout.messages;
    }

    /**
     * Looks up and wires every compose-bar widget, the reply frame and the emoticon picker, and
     * creates the adapter from the subclass's entry types and the search query.
     */
    protected void initBasicWidgets(final View view) {
        activityRootView = view.findViewById(R.id.messages_layout);
        mBottomMainPanel = (RelativeLayout) view.findViewById(R.id.messages_bottom_bar);
        mMessageEditText = (DefocusableEditText) view.findViewById(R.id.edt_message_content);
        mReplayLayout = (FrameLayout) view.findViewById(R.id.replay_component);
        mReplayLayout.setVisibility(View.GONE);
        mMessageSendButton = (ImageButton) view.findViewById(R.id.btn_message_send);
        mMessageSendButton.setOnClickListener(this);
        mMessagePicoCandyButton = (ImageButton) view.findViewById(R.id.btn_messages_pico_candy);
        mMessagePicoCandyButton.setOnClickListener(this);
        mBottomMainPanel = view.findViewById(R.id.main_panel);

        mViewEnableController = new ViewEnableController(mMessageSendButton);
        mViewEnableController.addMonitoredView(mMessageEditText);

        // The same query object is handed to the adapter, so setting its text in the search bar
        // changes the highlight on the next redraw.
        mQueryParams = new EventsSearchQuery(null, R.color.yellow);

        mAdapter = new EventsWithSectionAdapter(getActivity(), getEntryTypeProvider(), mQueryParams);
        // Replay from a row opens the same reply preview as the context menu.
        mAdapter.setOnClickReplayListener(new EventsWithSectionAdapter.OnClickReplayListener() {
            @Override
            public void onReplay(EventData eventData) {
                showReplay(eventData);
            }
        });

        setListAdapter(mAdapter);
        mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleEditTextFocus(hasFocus);
            }
        });

        // Tapping the field closes the sticker box and the emoticon picker and brings the keyboard
        // back.
        mMessageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePicoCandy(true);
                setEmotIconsPickerVisible(false, true);
            }
        });
        mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // The keyboard's send key acts exactly like tapping the send button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClick(mMessageSendButton);
                    handled = true;
                }
                return handled;
            }
        });
        mRecordVoiceButton = (ImageButton) view.findViewById(R.id.btn_message_rec_voice);
        mRecordVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float deltaX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Holding the button records; the down position is kept to measure the swipe
                    // on release.
                    case MotionEvent.ACTION_DOWN:

                        startRecording();
                        downX = event.getX();
                        return true;

                    case MotionEvent.ACTION_UP:

                        // Example: down at x=100, up at x=700 gives -600, below -500, so the
                        // sample is dropped; up at x=80 gives 20 and the sample is sent.
                        deltaX = downX - event.getX();
                        if (deltaX < SWIPE_DISCARD_REC_MIN_DISTANCE)
                            stopRecording();

                        else
                            saveAndSendSample();

                        return true;
                }

                // Other actions, moves included, go to the button's own handling.
                return v.onTouchEvent(event);
            }
        });

        // For an external receiver the send button stays visible and no typing notices are sent;
        // otherwise the send and record buttons swap as text appears and disappears.
        if (getReceiverUri().isExternal()) {
            setVisibleSendButton(true);
        } else {
            setVisibleSendButton(false);

            mMessageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // typing flag is used as a helper which notifies send typing only at the typing start state
                    // when typing flag is true or when send is hidden send typing state is not saved to db
                    if (s.toString().length() > 0) {
                        // Typing "a" into an empty field shows send and sends one typing notice;
                        // further letters send nothing until the field is emptied, which sends the
                        // stop notice.
                        setVisibleSendButton(true);
                        if (!mIsTyping) {
                            mIsTyping = true;
                            sendTyping(true);
                        }
                    } else {
                        setVisibleSendButton(false);
                        if (mIsTyping) {
                            mIsTyping = false;
                            sendTyping(false);
                        }
                    }
                }

            });

        }

        mRecProgressContainer = (LinearLayout) view.findViewById(R.id.msg_compose_progress_container);
        mRecTime = (TextView) view.findViewById(R.id.msg_compose_rec_time);
        mRecProgressBar = (ProgressBar) view.findViewById(R.id.msg_compose_rec_progress_bar);
        // Starting value before any recording; updateTimerView overwrites it on each tick.
        mRecProgressBar.setProgress(40);

        mEmotIconsPicker = (HorizontalEmotIconsPicker) view.findViewById(R.id.emot_icons_picker);
        mEmotIconsPicker.setEmotIconPickedListener(BaseMessagesFragment.this);

    }

    /**
     * Stops without sending; used for the swipe-away discard and when the time limit is reached.
     */
    protected void stopRecording() {
        mRecorder.stop();
        mRecProgressContainer.setVisibility(View.GONE);
    }

    /**
     * The recording is stopped first; an empty sample sends nothing.
     */
    final void saveAndSendSample() {
        stopRecording();
        if (mRecorder.sampleLength() > 0) {
            File audioRecorded = mRecorder.sampleFile();
            sendAttachementTypedMessage(audioRecorded.getAbsolutePath(), EventsContract.Audio.CONTENT_ITEM_SUBTYPE);
        }
    }

    final void startRecording() {
        // Recording needs mounted external storage; otherwise the progress row stays hidden and a
        // toast asks for a card.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mRecProgressContainer.setVisibility(View.VISIBLE);
            mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".3gp", getActivity());
            // Starts the once-a-second timer loop that keeps running while the recorder reports
            // recording.
            updateTimerView();
        } else {
            mRecProgressContainer.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources()
                    .getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Send and record buttons share one slot, so exactly one is visible at a time.
     */
    final void setVisibleSendButton(boolean isVisible) {
        if (isVisible) {
            mMessageSendButton.setVisibility(View.VISIBLE);
            mRecordVoiceButton.setVisibility(View.GONE);
        } else {
            mMessageSendButton.setVisibility(View.GONE);
            mRecordVoiceButton.setVisibility(View.VISIBLE);
        }
    }


    protected abstract void sendTyping(boolean isTyping);

    /**
     * Type stamped on every outgoing event and passed on to the attachment and vCard screens.
     */
    protected abstract int getMessagesType();

    @Override
    public void onClick(View view) {
        if (view == mMessageSendButton) {
            final String message = getMessageEditTextMessage();
            // A link found anywhere in the text turns the whole message into a link event.
            if (hasLinkInside(message)) {
                sendLinkMessage(message);
            } else {
                sendSimpleMessage(message);
            }
            // Clearing the field fires the text watcher, which for internal receivers swaps back
            // to the record button and sends the stop-typing notice.
            updateViewsAfterMessageSend();
            playMessageSent();
            scroolToBottom();
        } else if (view == mMessageAttachmentButton) {
            requestMessageActionPicker();
        } else if (view == mMessagePicoCandyButton) {
            // the sticker box (an outside service) is not here: the button opens the emoticons
            handleEmotClick();
        }
    }

    /**
     * Toggles the emoticon picker; showing it hides the keyboard, hiding it brings the keyboard
     * back.
     */
    private void handleEmotClick() {
        setEmotIconsPickerVisible(!isEmotIconsPickerVisible(), true);
        closePicoCandy(false);
    }

    private boolean isEmotIconsPickerVisible() {
        return mEmotIconsPicker.getVisibility() == View.VISIBLE;
    }

    /**
     * Called on focus changes of the message field; does nothing here.
     */
    public void setPagerKeyboardVisible(boolean visible) {
    }

    /**
     * visible decides the picker; show only matters when hiding it, choosing whether the keyboard
     * and focus come back. Showing the picker also closes the sticker box.
     */
    final void setEmotIconsPickerVisible(boolean visible, boolean show) {
        mEmotIconsPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            hideKeyboard();
            closePicoCandy(false);
        } else if (show) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }
    }

    private boolean hasLinkInside(String text) {
        // find succeeds on a match anywhere in the text, not only when the whole text is a link.
        final Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(text);
        return matcher.find();
    }

    private void playMessageSent() {
        ISipMediaManager mediaManager = VippieApplication.getSipManager().getMediaManager();
        // Plays only when a media manager exists and conversation tones are enabled in settings.
        if (mediaManager != null && VippieApplication.getSettings().enableConversationTones()) {
            mediaManager.playMessageSent();
        }
    }

    protected abstract void sendSimpleMessage(String message);

    private void updateViewsAfterMessageSend() {
        mMessageEditText.setText("");
    }

    /**
     * @return onTouchListener for listView
     */
    protected View.OnTouchListener getOnTouchListView() {
        // Records where a touch starts but returns false for every event, so the list still
        // scrolls and handles clicks itself.
        return new View.OnTouchListener() {

            private float mTouchStartY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consume = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mTouchStartY = event.getY();
                    }
                    break;
                }
                return consume;
            }
        };
    }

    /**
     * A stream extra becomes a file path with the file scheme, stored in the shared photo uri,
     * then cropped; the crop comes back as CROP_FROM_CAMERA and is sent as an image. Plain text in
     * EXTRA_PLAIN_TEXT_ATTACHMENT replaces the draft whether or not a stream was given.
     */
    protected void handleShareIntent(Intent intent) {
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String path = fixImagePath(getPath(uri));
            mPhotoImageUri = Uri.parse(path);
            if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                mPhotoImageUri = intent.getData();
            }
            startImageCropIntent();
        }

        final String text = intent.getStringExtra(EXTRA_PLAIN_TEXT_ATTACHMENT);
        if (text != null) {
            mMessageEditText.setText(text);
        }
    }

    /**
     * Only a non-empty saved draft overwrites the field.
     */
    private void handleSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final String text = savedInstanceState.getString(SAVED_MSG);
            if (!TextUtils.isEmpty(text)) {
                mMessageEditText.setText(text);
            }
        }
    }

    /**
     * Dismisses the picker when it is on screen, otherwise builds and shows a new one.
     */
    protected void resolverShowDismissMessageActionPicker() {
        if (messageActionPickerFragment != null && messageActionPickerFragment.isVisible()) {
            dismissMessageActionPicker();
        } else {
            showMessageActionPicker();
        }
    }

    protected void showMessageActionPicker() {
        messageActionPickerFragment = MessageActionPickerFragment.newInstance(getMessageActionPickerItemList());
        messageActionPickerFragment.setMessageActionPickerListener(getMessageActionPickerListener());
        showExtraFragment(messageActionPickerFragment);
    }

    final void dismissMessageActionPicker() {
        dismissLastExtraFragment();
    }

    /**
     * Fixed order of the six attachment actions shown in the picker.
     */
    private ArrayList<MessageActionPickerItem> getMessageActionPickerItemList() {
        ArrayList<MessageActionPickerItem> menuItems = new ArrayList<>();
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
        menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));
        return menuItems;
    }

    private MessageActionPickerListener getMessageActionPickerListener() {
        return new MessageActionPickerListener() {
            @Override
            public void onMessageActionPicker(MessageActionPickerItem item) {
                // Every choice closes the picker first; contact uses the system contact picker,
                // whose result comes back as PICK_CONTACT_FOR_SHARE.
                dismissMessageActionPicker();
                switch (item.getMessageActionPickerType()) {
                    case GALLERY:
                        startImageGalleryChooseIntent();
                        break;
                    case PHOTO:
                        startImageCaptureIntent();
                        break;
                    case VIDEO:
                        startVideoRecordIntent();
                        break;
                    case CONTACT:
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, PICK_CONTACT_FOR_SHARE);
                        break;
                    case LOCATION:
                        startLocationIntent();
                        break;
                    case DOCUMENT:
                        openChooserFile();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDismiss() {
                dismissMessageActionPicker();
            }
        };
    }

    /**
     * Any earlier extra fragment is popped first, then the new one replaces the extra container's
     * content and goes on the back stack, so Back or dismissLastExtraFragment removes it.
     */
    private void showExtraFragment(Fragment fragment) {
        dismissLastExtraFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_extra_fragment, fragment);
        fragmentTransaction.addToBackStack(BACK_STACK_EXTRA_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * Pops the top back-stack entry of this fragment's manager; the isAdded check keeps it from
     * touching the manager once the fragment is detached.
     */
    protected void dismissLastExtraFragment() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * When the EXTRA_ATTACHMENT flag is true the attachment picker is requested once the root view
     * runs posted work.
     */
    protected void handleAttachmentExtra(Intent extraData) {
        if (extraData != null) {
            mLockedAttachments = extraData.getBooleanExtra(EXTRA_ATTACHMENT, false);
            if (mLockedAttachments) {
                performClickOnAttachmentsBtn();
            }
        }
    }

    protected void handleTextExtra(Intent extraData) {
        if (extraData != null) {
            String text = extraData.getStringExtra(EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                mMessageEditText.setText(text);
            }
        }
    }

    /**
     * Posted so it runs later on the UI thread rather than inside the caller.
     */
    private void performClickOnAttachmentsBtn() {
        activityRootView.post(new Runnable() {
            @Override
            public void run() {
                requestMessageActionPicker();
            }
        });
    }

    /**
     * Hook for opening the attachment picker; empty here, so attachment requests do nothing unless
     * a subclass overrides it.
     */
    protected void requestMessageActionPicker() {

    }

    protected void deleteMessages() {

    }

    /**
     * Any MIME type through a chooser; the picked content returns as PICK_DOCUMENT and is read by
     * StorageUtils.dumpImageMetaData.
     */
    final void openChooserFile() {
        Intent intent = new Intent();
        try {
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Replaces the selected text, or inserts at the cursor when nothing is selected, with the
     * emoticon code and a trailing space; min and max cover a selection made right to left. A
     * cursor at 5 in "hello" gives hello, the code, then a space.
     */
    @Override
    public void onEmotIconPicked(EmotIcons.Entry entry) {
        int start = mMessageEditText.getSelectionStart();
        int end = mMessageEditText.getSelectionEnd();
        String code = entry.emotString() + " ";
        mMessageEditText.getText()
                .replace(Math.min(start, end), Math.max(start, end), code, 0, code.length());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored entirely, and the superclass is called only for
        // successful ones.
        if (resultCode == Activity.RESULT_OK) {
            // Camera and video results put their single uri in this list; the gallery replaces it
            // with the picker's own list.
            ArrayList<Uri> multiUris = new ArrayList<Uri>();
            switch (requestCode) {
                case PICK_AUDIO_FROM_RECORD:
                    String path = intent.getStringExtra("path");
                    sendAttachementTypedMessage(path, EventsContract.Audio.CONTENT_ITEM_SUBTYPE);
                    break;
                // The vCard and multi-attachment screens do the sending themselves, so on their
                // return only the reply preview is cleared.
                case PICK_VCARD_CONTACT:
                    hideReplay();
                    break;
                case PICK_MULTI_ATTACHMENTS:
                    hideReplay();
                    break;
                // Camera, gallery and video all go on to the multi-attachment screen with the
                // receiver, message type, reply target and contact; it returns as
                // PICK_MULTI_ATTACHMENTS.
                case PICK_IMAGE_FROM_CAMERA:
                    multiUris.add(mPhotoImageUri);
                    startActivityForResult(
                            MultiAttachmentsActivity.newInstance(
                                    getActivity(), multiUris, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()
                            ), PICK_MULTI_ATTACHMENTS);
                    break;
                case PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY:
                    if (intent != null) {
                        // The media picker returns its choices under MULTI_CAPTURE_URIS.
                        multiUris = intent.getParcelableArrayListExtra(MULTI_CAPTURE_URIS);
                        startActivityForResult(
                                MultiAttachmentsActivity.newInstance(
                                        getActivity(), multiUris, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()
                                ), PICK_MULTI_ATTACHMENTS);
                    }
                    break;

                case PICK_VIDEO_FROM_RECORD:
                    multiUris.add(mVideoFileUri);
                    startActivityForResult(
                            MultiAttachmentsActivity.newInstance(
                                    getActivity(), multiUris, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()
                            ), PICK_MULTI_ATTACHMENTS);

                    break;
                case CROP_FROM_CAMERA:
                    // The crop screen returns the output file set in startImageCropIntent; its
                    // path is sent as an image.
                    handleCroppedImage(intent.getData());
                    break;
                case PICK_LOCATION_FROM_MAPS:
                    // Markers, zoom and place details from the map screen become a JSON location
                    // that sendLocationMessage encodes and sends.
                    final Bundle extras = intent.getExtras();
                    final JSONArray location = GeolocationManager.createLocationInJsonFormat(
                            (List) extras.get("intent_markers"),
                            extras.getFloat("intent_zoom"),
                            extras.getString("intent_place_name"),
                            extras.getString("intent_place_url"),
                            extras.getString("intent_place_address"));
                    sendLocationMessage(location);
                    break;
                // The system's contact picker hands back the contact's uri; without it the contact
                // id is read from the extra, -1 when that is missing.
                case PICK_CONTACT_FOR_SHARE:
                    // The vCard screen gets the same receiver, type, reply target and contact as
                    // the other attachment screens.
                    startActivityForResult(CreateVcardFromContactActivity.newInstance(getActivity(),
                                    intent.getData() != null ? ContentUris.parseId(intent.getData()) : intent.getLongExtra("contact_id", -1),
                                    intent.getStringExtra("contact_lookup_key"),
                                    getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()),
                            PICK_VCARD_CONTACT);
                    break;
                case PICK_DOCUMENT:
                    // A null metadata result means the document could not be read, and only a
                    // toast is shown.
                    StorageUtils.FileMetadata fileMetadata = StorageUtils.dumpImageMetaData(getActivity(), intent.getData(), intent.getType());
                    if (fileMetadata != null) {
                        sendDocumentMessage(fileMetadata);
                    } else {
                        Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected String fixImagePath(String path) {
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        return path;
    }

    protected void handleCroppedImage(Uri data) {
        sendAttachementTypedMessage(data.getPath(), EventsContract.Image.CONTENT_ITEM_SUBTYPE);
    }

    /**
     * Resets the event's processing state and saves it, so it is processed again.
     */
    private void resendMessage(EventData sourceEventData) {
        sourceEventData.resetProcessAndSave(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // If a jump timestamp was requested, load the position for it
        if (mJumpToTimestamp > -1) {
            Bundle args = new Bundle();
            args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, mJumpToTimestamp);
            // initLoader runs the jump loader once; clearing the timestamp stops later reloads of
            // the main list from starting it again.
            getLoaderManager().initLoader(JUMP_TO_POSITION, args, this);
            mJumpToTimestamp = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads from one the loader is releasing.
        mAdapter.changeCursor(null);
    }

    protected String getMessageEditTextMessage() {
        return mMessageEditText.getText().toString();
    }

    protected final void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void sendSticker(String fullStickerPath) {
    }

    protected abstract Uri getBackgroundUriPath();

    /**
     * Link, document and location sends share one pattern: build the outgoing event for the
     * formatted receiver, stamp the message type and reply target, mark it BLOCKED when the
     * subclass says so, save it for processing, then clear the reply preview.
     */
    private void sendLinkMessage(String message) {
        EventData data = LinkEventData.newOutgoingLink(getReceiverUri().buildFormattedUri(), message);
        data.setType(getMessagesType());
        data.setEventDataReplay(eventDataReplay);
        if (checkIsBlocked()) {
            data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
        }
        data.saveForProcessing(getActivity());
        hideReplay();
    }

    protected void sendDocumentMessage(StorageUtils.FileMetadata fileMetadata) {
        EventData data = FileEventData.newOutgoingFile(getReceiverUri().buildFormattedUri(), fileMetadata);
        data.setType(getMessagesType());
        data.setEventDataReplay(eventDataReplay);
        if (checkIsBlocked()) {
            data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
        }
        data.saveForProcessing(getContext());
        scroolToBottom();
        hideReplay();
    }

    protected abstract IEntryTypeProvider getEntryTypeProvider();

    /**
     * Any subtype other than the image subtype yields an audio attachment.
     */
    protected EventData newOutgoingData(String path, int subtype) {
        // an image is the cropped picture of a share; else a recorded voice message
        return subtype == EventsContract.Image.CONTENT_ITEM_SUBTYPE ? ImageAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path)
                : AudioAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path);
    }

    /**
     * A null event skips saving and leaves the reply preview, but the list still scrolls.
     */
    private void sendAttachementTypedMessage(String path, int subtype) {
        EventData data = newOutgoingData(path, subtype);
        if (data != null) {
            data.setType(getMessagesType());
            data.setEventDataReplay(eventDataReplay);
            data.saveForProcessing(getActivity());
            hideReplay();
        }
        scroolToBottom();

    }

    /**
     * The selection target is the adapter's count when the runnable runs, half a second after
     * posting, not when it was posted.
     */
    private void scroolToBottom() {
        // Scroll to the bottom with a delay
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(mAdapter.getCount());
            }
        }, 500);
    }

    /**
     * If the location cannot be encoded nothing is saved and the reply preview stays, but the list
     * still scrolls.
     */
    private void sendLocationMessage(JSONArray location) {
        try {
            String message = GeolocationManager.buildLocationMessage(location);
            EventData data = LocationEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), message);
            data.setType(getMessagesType());
            data.setEventDataReplay(eventDataReplay);
            if (checkIsBlocked()) {
                data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
            }
            data.saveForProcessing(getActivity());
            hideReplay();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "cannot encode JSON location to base64");
        }
        scroolToBottom();
    }

    /**
     * Shares mIsTyping with the text watcher: gaining focus while not typing sends the start
     * notice and closes the sticker box; losing it while typing sends the stop notice. Other
     * combinations change nothing.
     */
    final void handleEditTextFocus(boolean hasFocus) {
        if (!mIsTyping && hasFocus) {
            mIsTyping = true;
            sendTyping(true);
            closePicoCandy(false);
            setPagerKeyboardVisible(true);
        } else if (mIsTyping && !hasFocus) {
            mIsTyping = false;
            sendTyping(false);
            setPagerKeyboardVisible(false);
        }
    }

    protected void makeCall() {
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), true);
    }

    protected void makeCall(boolean videoCall) {
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), videoCall);
    }

    @Override
    public String getName(Context context) {
        return "";
    }

    @Override
    public void onStateChanged(int state) {

    }

    public String getPath(Uri uri) {
        return StorageUtils.getPathOld(getActivity(), uri);
    }

    /**
     * The camera writes to one fixed file in external storage, overwritten on each capture; its
     * uri is kept in the static mPhotoImageUri and read back when PICK_IMAGE_FROM_CAMERA returns.
     * A missing camera app only logs.
     */
    final void startImageCaptureIntent() {
        String fileName = "tmp_sms_img";
        String fileType = ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mPhotoImageUri = Uri
                .fromFile(new File(Environment.getExternalStorageDirectory(), fileName + fileType));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, BaseMessagesFragment.PICK_IMAGE_FROM_CAMERA);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Capture is limited to 10 seconds and written to a new file from getOutputMediaFile, which
     * can be null when the folder cannot be made.
     */
    final void startVideoRecordIntent() {
        mVideoFileUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        int VIDEO_CAPTURE_DURATION = 10;
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoFileUri);
        startActivityForResult(intent, PICK_VIDEO_FROM_RECORD);
    }

    /**
     * Crop the selected image
     */
    private void startImageCropIntent() {
        System.gc();
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");
        setCropIntentDimensions(intent);
        intent.putExtra("scale", true);
        // The crop output is a new file in the attachments folder named by a generated local
        // attachment id.
        Uri platformImageUri = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, platformImageUri);
        startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    /**
     * Asks the crop screen for a 1280 by 768 output with a 16:9 aspect; subclasses can override
     * these.
     */
    protected void setCropIntentDimensions(Intent intent) {
        final int FW_DIALOGS_EMBEDDED_IMG_MAX_WIDTH = 1280;
        intent.putExtra("outputX", FW_DIALOGS_EMBEDDED_IMG_MAX_WIDTH);
        intent.putExtra("outputY", 768);
        intent.putExtra("aspectX", 16);
        intent.putExtra("aspectY", 9);
    }

    final void startLocationIntent() {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("intent_markers", true);
        startActivityForResult(intent, PICK_LOCATION_FROM_MAPS);
    }

    final void startImageGalleryChooseIntent() {
        Intent intent = new Intent();
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent.setType("image/*,video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // What runs is the media picker activity; its result is read as
            // PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY.
            startActivityForResult(new Intent(getContext(), MediaPickerActivity.class), BaseMessagesFragment.PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create file uri for a video
     */
    public Uri getOutputMediaFile(int type) {
        // Only video is supported: any other type returns null, as does a folder that cannot be
        // created. Names are VID_ plus a yyyyMMdd_HHmmss stamp and .mp4, so two calls in the same
        // second give the same file.
        if (Environment.getExternalStorageState() != null) {
            File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile;
            if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_" + timeStamp + ".mp4");
            } else {
                return null;
            }
            return Uri.fromFile(mediaFile);
        }
        return null;
    }

    protected abstract Contact getCurrentContact();

    /**
     * SHOW_FORCED toggles the soft keyboard; any failure is logged and ignored.
     */
    protected void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            Log.e(TAG, "Problem showing keyboard, will not show", ex);
        }
    }

    /**
     * Shows the registration-in-progress toast only when the SIP manager is neither registered nor
     * started from a push notification; the toast is posted to the UI thread, so this can be
     * called from a background thread.
     */
    protected void checkSipAction() {
        boolean cached = VippieApplication.getSipManager().isRegistered();
        boolean waiting = VippieApplication.getSipManager().isStartedFromPushNotification();

        if (!cached && !waiting) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(getString(R.string.sip_registration_inprogress));
                }
            });
        }
    }

    /**
     * While recording, shows the elapsed time and reschedules itself every second; otherwise shows
     * the sample length once. Example: 25 seconds gives "0:25" and a bar of 25*100/30 = 83. The
     * next tick is posted before the limit check, so after a stop at 30 seconds that tick finds
     * the recorder idle, shows the final length and ends the loop.
     */
    final void updateTimerView() {
        // recorder states 1 and 2 mean recording is in progress
        boolean onlyUpdateFromMic = mRecorder.state() == Recorder.RECORDING_STATE
                || mRecorder.state() == 2;
        long timeInSeconds =
                onlyUpdateFromMic ? mRecorder.progress() : mRecorder.sampleLength();
        int seconds = (int) timeInSeconds % 60;
        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        String time = String.format(RECORD_TIME_FORMAT,
                timeInSeconds / 60, secondsStr);

        int progress = (seconds * 100) / RECORD_MAX_TIME;

        mRecProgressBar.setProgress(progress);

        mRecTime.setText(time);

        if (onlyUpdateFromMic) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimerView();
                }
            }, 1000);
        }

        if (timeInSeconds >= RECORD_MAX_TIME) {
            stopRecording();
        }
    }

    /**
     * The SD card and internal errors map to messages; any other code shows nothing.
     */
    @Override
    public void onError(int error) {
        Resources res = getResources();

        String message = null;
        switch (error) {
            case Recorder.SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case Recorder.INTERNAL_ERROR:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggles the sticker box; closing it also brings the keyboard back.
     */
    private void handlePicoClick() {
        if (!candyBoxVisible) {
            openPicoCandy();
        } else {
            closePicoCandy(true);
        }
    }

    /**
     * Hides the emoticon picker without restoring the keyboard, then hides the keyboard.
     */
    @NonNull
    protected void openPicoCandy() {
        setEmotIconsPickerVisible(false, false);
        candyBoxVisible = true;
        hideKeyboard();
    }

    /**
     * With showKeyboard false only the flag is reset.
     */
    protected void closePicoCandy(boolean showKeyboard) {
        candyBoxVisible = false;
        if (showKeyboard) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }
    }

    /**
     * Starts from search_timestamp when set, else from the timestamp of the first visible row;
     * restarting the FORWARD_SEARCH loader replaces any search still running.
     */
    protected void forwardSearch() {
        final String queryString = mQueryParams.getTextSearchQuery();
        if (TextUtils.isEmpty(queryString)) {
            Toast.makeText(
                    getContext(),
                    getText(R.string.messages_search_highlight_error),
                    Toast.LENGTH_LONG).show();
        }
        Bundle args = new Bundle();
        if (search_timestamp > -1) {
            args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            int first = getListView().getFirstVisiblePosition();
            Cursor cr = (Cursor) getListAdapter().getItem(first);
            // column 8 holds the event timestamp
            args.putLong(EXTRA_SEARCH_TIMESTAMP,
                    cr.getLong(8));
        }
        args.putString(EXTRA_SEARCH_TEXT, queryString);
        getLoaderManager().restartLoader(FORWARD_SEARCH, args, this);
    }

    /**
     * Same as forwardSearch but starts from the last visible row and uses the BACKWARD_SEARCH
     * loader.
     */
    protected void backwardSearch() {
        final String queryString = mQueryParams.getTextSearchQuery();
        if (TextUtils.isEmpty(queryString)) {
            Toast.makeText(
                    getContext(),
                    getText(R.string.messages_search_highlight_error),
                    Toast.LENGTH_LONG).show();
        }
        Bundle args = new Bundle();
        if (search_timestamp > -1) {
            args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            int last = getListView().getLastVisiblePosition();
            Cursor cr = (Cursor) getListAdapter().getItem(last);
            // column 8 holds the event timestamp
            args.putLong(EXTRA_SEARCH_TIMESTAMP,
                    cr.getLong(8));
        }
        args.putString(EXTRA_SEARCH_TEXT, queryString);
        getLoaderManager().restartLoader(BACKWARD_SEARCH, args, this);
    }

    /**
     * Static nested class holding the fragment explicitly; every callback acts on that fragment's
     * query, adapter and search methods.
     */
    private static class SearchCallback implements ActionMode.Callback {
        private BaseMessagesFragment baseMessagesFragment;

        public SearchCallback(BaseMessagesFragment baseMessagesFragment) {
            this.baseMessagesFragment = baseMessagesFragment;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = baseMessagesFragment.getActivity().getMenuInflater();
            inflater.inflate(R.menu.search, menu);
            // the text searched for, typed in the bar: its matches are marked, enter looks back for one
            SearchView text = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_text));
            text.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    baseMessagesFragment.backwardSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke updates the shared query and redraws rows so matches are
                    // highlighted at once; no loader runs until a search is requested.
                    baseMessagesFragment.mQueryParams.setTextSearchQuery(newText);
                    baseMessagesFragment.mAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_forward_search:
                    baseMessagesFragment.forwardSearch();
                    return true;
                case R.id.action_backward_search:
                    baseMessagesFragment.backwardSearch();
                    return true;
                case R.id.action_close_search:
                    mode.finish();
                    return false;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * Returning false leaves the menu built in onCreateActionMode unchanged.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Delivered on the main thread while the fragment is started; the list redraws only when the
     * adapter's onProgressChanged returns true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress) {
        if (mAdapter.onProgressChanged(progress))
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so progress events arrive only between start and
        // stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Provides the reply preview rows for showReplay: two kinds, matching getViewTypeCount, and
     * null for every other subtype, which showReplay takes as no preview.
     */
    final static class TinyEntryTypeProvider implements ITinyEntryTypeProvider {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public TinyEventEntry getEntryByType(Integer subtype) {
            TinyEventEntry eventEntry = null;
            // subtype is a boxed Integer, so a null argument throws when the switch unboxes it.
            switch (subtype) {
                case 4: // audio
                    eventEntry = new AudioTinyEventEntry();
                    break;
                case 0: // text
                    eventEntry = new TinyEventEntry();
                    break;
                default:
                    break;
            }
            return eventEntry;
        }
    }
}
