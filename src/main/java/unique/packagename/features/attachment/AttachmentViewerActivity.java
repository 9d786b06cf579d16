/*
 * Full-screen pager for browsing the image and video attachments of one conversation. It is opened
 * with the tapped attachment's EventData in the intent extras. onCreate starts a loader whose id
 * is that event's type. onLoadFinished builds or refreshes the cursor adapter and jumps to the
 * tapped item. Every menu action works on the item at the pager's current position and then
 * rebuilds the menu. Assigning a wallpaper chains two results: pick a contact, crop the image,
 * then save the crop as that contact's background policy.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.attachement.Progress;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.Policy.FetchValues;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Allows to view attached media (image and video) one by one.
 */
public class AttachmentViewerActivity extends VippieActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "AttachmentViewerActivit";
    /**
     * Extra key written by addExtraDataToIntent and read back in onCreate, onCreateLoader and
     * moveCursorToDataPositionIfAny.
     */
    private static final String EXTRA_IMAGE_DATA = "extra_data";

    /**
     * Star menu ids are added in code, and only one of the two exists at a time. The other two
     * constants are request codes matched in onActivityResult.
     */
    private final static int MENU_ITEM_STAR = 2;
    private final static int MENU_ITEM_UN_STAR = 3;
    private static final int PICK_CONTACT = 4;
    private final static int CROP_FROM_IMAGE_VIEWER = 5;

    ViewPager viewPager;
    private TextView positionText;
    private AttachmentViewerCursorAdapter mCursorPagerAdapter;
    /**
     * Set by updateCurrentPosition. onProgressChanged uses it to ignore progress for items other
     * than the one on screen.
     */
    private EventData mCurrentItem;
    /**
     * Filled from the contact picker result and read by getContact once the crop returns.
     */
    private Long contactId;
    private String lookup;
    /**
     * Crop output file, chosen before the crop activity starts and read back when its result
     * arrives.
     */
    private Uri mUriToSave;
    protected IContactsDAO mContactDAO;
    private Toolbar toolbar;

    /**
     * Launching intents must carry this extra, because onCreate reads its type directly to choose
     * the loader.
     */
    public static void addExtraDataToIntent(Intent intent, ImageAttachmentEventData data) {
        intent.putExtra(EXTRA_IMAGE_DATA, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_image_viewer);

        positionText = (TextView) findViewById(R.id.viewer_status_text);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        mContactDAO = ContactsDAOProvider.getProvider();

        setupToolbar();


        // The loader id is the event type, which onCreateLoader maps to the chat or group chat
        // query.
        EventData parcelableExtra = getIntent().getParcelableExtra(EXTRA_IMAGE_DATA);
        getSupportLoaderManager().initLoader(parcelableExtra.getType(), null, this);

        // The arrows are optional in the layout. ViewPager clamps out-of-range indexes, so
        // pressing past either end stays put. The menu is rebuilt because the star state differs
        // per item.
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    invalidateOptionsMenu();
                }
            });
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    invalidateOptionsMenu();
                }
            });
        }

        // Each page change refreshes the counter, which also updates mCurrentItem, then the star
        // menu and the sender/time title.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCurrentPosition();
                invalidateOptionsMenu();
                setTittle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing
            }
        });
    }

    /**
     * Needs a built adapter with rows, which onLoadFinished ensures by finishing on an empty
     * cursor. The counter is 1-based and taken modulo the row count: with 10 rows, item 4 shows "5
     * of 10" and item 12 shows "3 of 10".
     */
    final void updateCurrentPosition() {
        int pos = (viewPager.getCurrentItem() % mCursorPagerAdapter.getCursorCount()) + 1;
        mCurrentItem = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        positionText.setText(getString(R.string.image_viewer_position,
                String.valueOf(pos),
                String.valueOf(mCursorPagerAdapter.getCursorCount())));
    }

    /**
     * Runs on every invalidateOptionsMenu. Before the first load there is no adapter, so only the
     * XML items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
        if (mCursorPagerAdapter != null) {
            final EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
            if (dataFromPosition != null) {
                if (dataFromPosition.isStar()) {
                    // Both star items use the same label; only the icon and the id show which
                    // action a tap performs.
                    menu.add(Menu.NONE, MENU_ITEM_UN_STAR, Menu.NONE, R.string.viewer_menu_starred);
                    menu.findItem(MENU_ITEM_UN_STAR)
                            .setIcon(R.drawable.ic_starred_message)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(Menu.NONE, MENU_ITEM_STAR, Menu.NONE, R.string.viewer_menu_starred);
                    menu.findItem(MENU_ITEM_STAR)
                            .setIcon(R.drawable.ic_starred_message_off)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // image options are shown only for image attachments (subtype 2)
                menu.setGroupVisible(R.id.image_options_group, 2 == dataFromPosition.getSubtype());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the menu rebuild below, so a star toggle swaps its icon
        // right away. True is returned for any item, including ones not listed.
        switch (item.getItemId()) {
            case R.id.viewer_menu_forward:

                // Forwarding takes a list, so the current item is wrapped as a one-element list.
                final ArrayList<EventData> forwardEvents = new ArrayList<EventData>();
                forwardEvents.add(mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem()));
                startActivity(ForwardMessagesActivity.newInstance(getContext(), forwardEvents));
                break;
            case R.id.viewer_menu_assign:
                handleAssignWallpaper();
                break;
            case R.id.viewer_menu_save:
                saveItemToPublicStorage();
                break;
            case R.id.viewer_menu_delete:
                deleteItem();
                break;
            case android.R.id.home:
                finish();
                break;
            case MENU_ITEM_STAR:
                addStar();
                break;
            case MENU_ITEM_UN_STAR:
                unStar();
                break;
            case R.id.viewer_menu_share:
                handleShareAttachment();
                break;
            case R.id.viewer_menu_set_as_avatar:
                handleProfilePicture();
                break;
        }
        invalidateOptionsMenu();
        return true;
    }

    private void handleShareAttachment() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        final EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        Uri fileUri = null;
        String mimiType = "";
        if (dataFromPosition.getSubtype() == 2) {
            fileUri = Uri.parse("file://"+getAttachmentPath(dataFromPosition));
            mimiType = "image/*";
        }
        if (dataFromPosition.getSubtype() == 3) {
            fileUri = Uri.parse("file://"+getAttachmentPath(dataFromPosition));
            mimiType = "video/mp4";
        }

        intent.setType(mimiType);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (fileUri != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.messages_share_app_chooser_title)));
        } else {
            Toast.makeText(getContext(), getString(R.string.share_document_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleProfilePicture() {
        startActivity( MyProfileActivity.getSetAvatarIntent(this, "file://"+getAttachmentPath(mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem()))));
    }

    /**
     * Wraps the generic event in its subtype class to read the original path: getOrigPath for
     * images (2), resolveOrigPath for videos (3). Other subtypes give an empty string.
     */
    private String getAttachmentPath(EventData data){
        String path = "";
        if (data.getSubtype() == 2) {
            ImageAttachmentEventData img = new ImageAttachmentEventData(data);
            path = img.getOrigPath();
        }
        if (data.getSubtype() == 3) {
            VideoAttachmentEventData video = new VideoAttachmentEventData(data);
            path = video.resolveOrigPath();
        }

        return path;
    }

    /**
     * Same subtype mapping as getAttachmentPath, but for the thumbnail file.
     */
    private String getThumbAttachmentPath(EventData data){
        String path = "";
        if (data.getSubtype() == 2) {
            ImageAttachmentEventData img = new ImageAttachmentEventData(data);
            path = img.getThumpPath();
        }
        if (data.getSubtype() == 3) {
            VideoAttachmentEventData video = new VideoAttachmentEventData(data);
            path = video.resolveThumpPath();
        }

        return path;
    }

    /**
     * First step of the wallpaper chain. The picked contact comes back to onActivityResult under
     * PICK_CONTACT, which then starts the crop.
     */
    private void handleAssignWallpaper() {
        startActivityForResult(ContactsFragmentActivity.newInstance(getContext(),
                ContactMode.PICK_CONTACT, ContactsFilter.BUDDY), PICK_CONTACT);
    }

    /**
     * Nothing happens for events with flag 1 or with an empty path. The file is copied under its
     * own name into the public attachments folder. The toast and media-provider update only follow
     * a copy reported as successful, so an existing copy is neither overwritten nor announced.
     */
    private void saveItemToPublicStorage() {
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (!dataFromPosition.hasFlag(1)) {
            final String attachmentPath = this.getAttachmentPath(dataFromPosition);
            if (!TextUtils.isEmpty(attachmentPath)) {
                File file = new File(attachmentPath);
                boolean copyResult = StorageUtils.copyFileIfNotExists(file, new File(
                        StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC)
                                + file.getName()));
                if (copyResult) {
                    Toast.makeText(this, getString(R.string.viewer_save_confirmation), Toast.LENGTH_LONG).show();
                    // No factory for this type and subtype means the media provider is simply not
                    // updated.
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(dataFromPosition.getType(), dataFromPosition.getSubtype());
                    if (factory != null) {
                        StorageUtils.updateMediaContentProvider(getContext(), factory.newData(dataFromPosition));
                    }
                }
            }
        }
    }

    /**
     * The event is marked deleted and saved before its files go. Each file's cache entry is
     * evicted only when deleting that file reported success.
     */
    private void deleteItem() {
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        dataFromPosition.setDeleted(true);
        dataFromPosition.saveAndFinishProcessing(getContext());
        if (StorageUtils.deleteFile(getAttachmentPath(dataFromPosition))) {
            AppImageLoader.getInstance().removeFromCache(getAttachmentPath(dataFromPosition));
        }
        if (StorageUtils.deleteFile(getThumbAttachmentPath(dataFromPosition))) {
            AppImageLoader.getInstance().removeFromCache(getThumbAttachmentPath(dataFromPosition));
        }
    }

    /**
     * Persisted at once. The icon change comes from the menu rebuild in onOptionsItemSelected.
     */
    private void unStar() {
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (dataFromPosition != null) {
            dataFromPosition.setStar(false);
            dataFromPosition.saveAndFinishProcessing(getContext());
        }
    }

    private void addStar() {
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (dataFromPosition != null) {
            dataFromPosition.setStar(true);
            dataFromPosition.saveAndFinishProcessing(getContext());
        }
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * The home button is turned on here; onOptionsItemSelected handles it by finishing.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // loader id is the event type: 3 for chat messages, 4 for group chat
        switch (id) {
            case 3:
                cursorLoader = new CursorLoader(this, Message.CONTENT_JOIN_URI, Message.JOINED_PROJECTION,
                        "type=? AND number=? AND subtype in (2,3)",
                        new String[]{"3", ((EventData) getIntent().getParcelableExtra(EXTRA_IMAGE_DATA)).getNumber()},
                        "timestamp DESC"
                );
                break;
            case 4:
                cursorLoader = new CursorLoader(this, GroupChat.CONTENT_JOIN_URI, GroupChat.JOINED_PROJECTION,
                        "type=? AND number=? AND subtype in (2,3)",
                        new String[]{"4", ((EventData) getIntent().getParcelableExtra(EXTRA_IMAGE_DATA)).getNumber()},
                        "timestamp DESC"
                );
                break;
        }
        return cursorLoader;
    }

    /**
     * Called on the first load and again on each later reload.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // if cursor has zero rows, it means that we shouldn't show any images,
        // so finish the activity
        if (data.getCount() == 0) {
            viewPager.setAdapter(null);
            finish();
            return;
        }
        // The first cursor creates the adapter and jumps to the tapped item. Later cursors are
        // swapped in without moving the pager, and the title and counter are refreshed.
        if (mCursorPagerAdapter == null) {
            mCursorPagerAdapter = new AttachmentViewerCursorAdapter(this, data);
            viewPager.setAdapter(mCursorPagerAdapter);
            viewPager.setCurrentItem(moveCursorToDataPositionIfAny(data));
            updateAll();
        } else {
            mCursorPagerAdapter.swapCursor(data);
            viewPager.getAdapter().notifyDataSetChanged();
            updateAll();
        }
    }

    /**
     * updateCurrentPosition runs first because it sets mCurrentItem, which the progress filter
     * relies on.
     */
    protected void updateAll(){
        updateCurrentPosition();
        invalidateOptionsMenu();
        setTittle();
    }

    /**
     * Type 3 (chat) uses the thread name; any other type goes through the group chat lookup. The
     * subtitle is Date.toString of the event timestamp.
     */
    final void setTittle(){
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (dataFromPosition != null){
            if (dataFromPosition.getType() == 3) {
                setTitleForFreeChat(toolbar, dataFromPosition);
            } else {
                setTitleForGroupChat(toolbar, dataFromPosition);
            }
            // The subtitle is set right away even when the group title is still loading.
            toolbar.setSubtitle(String.valueOf(new Date(dataFromPosition.getTimestamp())));
        }
    }

    /**
     * For incoming events the sender's name arrives asynchronously through ContactLoader. Until
     * then, or if no contact is found, the previous title stays.
     */
    private void setTitleForGroupChat(Toolbar toolbar, EventData dataFromPosition) {
        // direction 1 is an incoming event
        if (dataFromPosition.getDirection() == 1) {
            ContactLoader contactLoader = new ContactLoader(this.toolbar);
            mContactDAO.fetchByEvent(dataFromPosition, false, contactLoader);
        } else {
            toolbar.setTitle(R.string.image_viewer_you);
        }
    }

    /**
     * Incoming items show the thread's name; outgoing ones show the "you" string.
     */
    public void setTitleForFreeChat(Toolbar toolbar, EventData dataFromPosition) {
        if (dataFromPosition.getDirection() == 1) {
            toolbar.setTitle(dataFromPosition.getThread().getName());
        } else {
            toolbar.setTitle(R.string.image_viewer_you);
        }
    }

    private int moveCursorToDataPositionIfAny(Cursor data) {
        // find the clicked item in the cursor and return its position
        data.moveToFirst();
        EventData parcelableExtra = getIntent().getParcelableExtra(EXTRA_IMAGE_DATA);
        if (parcelableExtra != null) {
            long pickedDataId = parcelableExtra.getId();
            // Linear scan comparing column 0 with the tapped event's id. For example, rows with
            // ids 9, 7, 5 and a picked id of 7 return position 1. No match, or no extra, falls
            // back to 0, the newest item.
            while (!data.isAfterLast()) {
                long id = data.getLong(0); // get id
                if (id == pickedDataId) {
                    return data.getPosition();
                }
                data.moveToNext();
            }
        }
        return 0;
    }

    /**
     * Drops the adapter's cursor so it stops reading a cursor the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCursorPagerAdapter != null) {
            mCursorPagerAdapter.swapCursor(null);
        }
    }

    /**
     * Delivered on the main thread. The adapter's return value decides whether the pages are
     * redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress) {
        if (mCurrentItem != null && mCurrentItem.getId() == progress.getEventId() &&
                mCursorPagerAdapter.onProgressChanged(progress)) {
            mCursorPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress events are received only between onStart and onStop; onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both steps continue only on RESULT_OK, so cancelling the picker or the crop ends the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT:
                    // A missing id is stored as -1, which getContact treats as absent.
                    contactId = data.getLongExtra("contact_id", -1);
                    lookup = data.getStringExtra("contact_lookup_key");

                    startImageCropIntent();
                    break;

                case CROP_FROM_IMAGE_VIEWER:
                    // The background is stored only for contacts passing hasVippieId. It is the
                    // crop output URI saved when the crop started, and after saving the contact's
                    // info screen opens.
                    Contact contact = getContact();
                    if (contact != null && contact.hasVippieId()) {
                        Policy policy = getPolicy(contact);
                        policy.setBackgroundImage(mUriToSave.toString(), true);
                        policy.save();
                        startActivity(ContactInfoActivity.newInstance(getContext(), contact));
                    }
                    break;
            }
        }
    }

    /**
     * The lookup key wins when present. Otherwise a non-negative id is used; with neither, the
     * result is null.
     */
    private Contact getContact() {
        Contact contact = null;
        if (!TextUtils.isEmpty(lookup)) {
            contact = ContactsDAOProvider.getProvider().fetchByLookupKey(lookup);
        } else if (contactId >= 0) {
            contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
        }
        return contact;
    }

    private Policy getPolicy(Contact contact) {
        FetchValues policyFetchValues = getPolicyFetchValues(contact);
        PoliciesRepository policiesRepository = new PoliciesRepository();
        return policiesRepository.fetch(policyFetchValues);
    }

    /**
     * Uses the login of the first phone that has one. If no phone has a login, the result is null.
     */
    public FetchValues getPolicyFetchValues(Contact contact) {
        FetchValues fetchValues = null;
        for (Phone phone : contact.getPhones()) {
            if (!TextUtils.isEmpty(phone.getLogin())) {
                fetchValues = new FetchValues(phone.getLogin(), 0);
                break;
            }
        }
        return fetchValues;
    }

    /**
     * Crops the original of the current item as image/jpeg. A freshly named file in the
     * attachments folder receives the output, and its URI is kept for the CROP_FROM_IMAGE_VIEWER
     * result.
     */
    private void startImageCropIntent() {
        EventData dataFromPosition = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        System.gc();

        Intent cropIntent = new Intent(getContext(), CropImageActivity.class);
        cropIntent.setDataAndType(Uri.parse("file://"+getAttachmentPath(dataFromPosition)), "image/jpeg");
        setCropIntentDimensions(cropIntent);
        mUriToSave = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"),
                EventData.generateLocalAttId() + ".jpg"));
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUriToSave);
        startActivityForResult(cropIntent, CROP_FROM_IMAGE_VIEWER);
    }

    /**
     * Always produces a portrait size: width is the shorter side, and height is the longer side
     * minus the bars. With bars of 168 px, 1080x1920 and 1920x1080 screens both give 1080x1752.
     * The aspect extras equal the output size.
     */
    private void setCropIntentDimensions(Intent cropIntent) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int height;
        int width;
        display.getSize(size);
        height = size.y;
        width = size.x;
        int spaceForBars = getHeightToSubtracting();
        if (height < width) {
            int tmp = width;
            width = height;
            height = tmp - spaceForBars;
        } else {
            height -= spaceForBars;
        }
        cropIntent.putExtra("outputX", width);
        cropIntent.putExtra("outputY", height);
        cropIntent.putExtra("aspectX", width);
        cropIntent.putExtra("aspectY", height);
        cropIntent.putExtra("scale", true);
    }

    /**
     * Toolbar height plus bars height in pixels. Both are already whole pixels, so the int cast
     * loses nothing.
     */
    private int getHeightToSubtracting() {
        int height;
        final Resources rsc = getResources();
        float actionbarHeight = rsc.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBar = rsc.getDimensionPixelSize(R.dimen.bars_height);
        height = (int) (actionbarHeight + bottomBar);
        return height;
    }

    /**
     * Static, so it keeps only the toolbar and no reference to the activity. A null contact leaves
     * the title unchanged.
     */
    static class ContactLoader implements IContactLoaderCallback {
        private Toolbar mToolbar;

        ContactLoader(Toolbar mToolbar) {
            this.mToolbar = mToolbar;
        }

        @Override
        public void onContactLoaded(Contact contact) {
            if (contact!=null) {
                mToolbar.setTitle(contact.getDisplayName());
            }
        }
    }
}
