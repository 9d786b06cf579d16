/*
 * Hosts a single conversation screen: onCreate resolves the peer's SIP address and contact from a
 * content-provider row, from intent extras or from a contact lookup, and only then lets the base
 * activity build the screen and its MessagesFragment. While the screen is resumed it listens for
 * SIP info messages and toggles the toolbar typing indicator. It also registers once for presence
 * broadcasts, whose status codes become toolbar text through a Handler. That receiver is
 * unregistered in onDestroy.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.Calendar;

import unique.packagename.InnerActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.util.ObjectUtil;
import unique.packagename.widget.ConversationActionBarView;

public class MessagesFragmentActivity extends InnerActivity implements IOnSipInfoListener {
    private static final String TAG = "MessagesFragmentAc";
    private static final int MSG_UPDATE_PRESENCE_TEXT = 1;
    /**
     * Null until onCreate resolves it; read by the toolbar click, getName and presence
     * registration, where null falls back to the address or an id of -1.
     */
    Contact mContact;
    private String extraText;
    ConversationActionBarView mToolbarHeader;

    public static Intent newInstance(final Context context, final SipUri uri, final Contact contact) {
        return newInstance(context, uri, contact, null);
    }

    /**
     * Text is stored only when non-empty, so getStringExtra("EXTRA_TEXT") returns null, not "",
     * for blank input.
     */
    public static Intent newInstance(final Context context, final SipUri uri, final Contact contact, String text) {
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP finishes activities
        // above an existing instance instead of stacking a second conversation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_URI", uri);
        intent.putExtra("EXTRA_CONTACT", contact);
        if(!TextUtils.isEmpty(text)) {
            intent.putExtra("EXTRA_TEXT", text);
        }
        return intent;
    }

    private OnUserPresenceChangedReceiver mOnPresenceChanged;

    /**
     * Replaced in onCreate; either instance binds to the thread that creates it, so presence text
     * is applied on that thread.
     */
    private MessagesHandler mHandler = new MessagesHandler(this);

    @Override
    protected void setupContentView() {
        // onCreate calls mToolbarHeader.loadContact right after super.onCreate, so the header must
        // be assigned here before then.
        setContentView(R.layout.conversation_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mToolbarHeader = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens contact details only when a contact was resolved; bare
                // addresses do nothing.
                if(mContact != null) {
                    startActivity(ContactInfoActivity.newInstance(MessagesFragmentActivity.this, mContact));
                }
            }
        });
    }

    private SipUri mReceiverUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The address is tried from three sources in order: a content-provider row named by the
        // intent's MIME type and data URI, the EXTRA_URI parcelable, then the EXTRA_URI_STRING
        // form rebuilt by ObjectUtil.
        if (!TextUtils.isEmpty(getIntent().getType())) {
            boolean outMessages = false;
            switch (getIntent().getType()) {
                // The outgoing-message type only sets outMessages and then shares the query below
                // with the plain message type.
                case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out":
                    outMessages = true;
                    // fall through
                case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message":
                    Cursor cursor = getContentResolver().query(getIntent().getData(),
                            ContactOperations.BUDDY_CONTACT_PROJECTION,
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Column 0 holds the contact id; columns 1, 2, 4 and 5 plus the
                            // outgoing flag build the Phone used as the receiver address.
                            mContact = ContactsDAOProvider.getProvider().fetchByContactId(cursor.getLong(0));
                            mReceiverUri = new Phone(
                                    cursor.getString(2),
                                    cursor.getString(1),
                                    cursor.getInt(4),
                                    cursor.getString(5), outMessages
                            );
                        }
                        cursor.close();
                    }
                default:
                    // Do nothing
            }
        }
        // If SipUri not loaded from content resolver
        if (mReceiverUri == null) {
            // Try to get it from intent
            mReceiverUri = getIntent().getParcelableExtra("EXTRA_URI");
        }
        // If SipUri not loaded from intent object
        if (mReceiverUri == null) {
            // Try to get it from intent as string
            String uriString = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(uriString)) {
                mReceiverUri = ObjectUtil.stringToObject(uriString, SipUri.class);
            }
        }

        // Without an address the screen cannot work, so it finishes; super.onCreate is still
        // called because Android requires it on every onCreate path.
        if (mReceiverUri == null) {
            Toast.makeText(this, "Cannot open Messages without address", Toast.LENGTH_LONG).show();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // The contact is resolved in order: the provider row above, the EXTRA_CONTACT parcelable,
        // then a lookup by the formatted address, which may still leave it null.
        if (mContact == null) {
            mContact = getIntent().getParcelableExtra("EXTRA_CONTACT");
        }
        if (mContact == null) {
            mContact = ContactsDAOProvider.getProvider().fetchBySipUri(mReceiverUri.buildFormattedUri());
        }
        if(extraText == null){
            extraText = getIntent().getStringExtra("EXTRA_TEXT");
        }

        // Address, contact and extra text are all set before this call, so getFragment can pass
        // them to MessagesFragment.
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed on entry and resizes the layout when it opens so the input
        // stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mToolbarHeader.loadContact(mContact, mReceiverUri.getDisplayName());

        mHandler = new MessagesHandler(this);
    }

    @Override
    public Fragment getFragment() {
        return MessagesFragment.newInstance(mReceiverUri, mContact, extraText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Typing notifications are listened for only between onResume and onPause, so a background
        // conversation never animates the header.
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
        updatePresenceStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
    }

    @Override
    protected void onDestroy() {
        // Uses the same address stored in the receiver at registration, so the unregister matches
        // the original registration.
        if (mOnPresenceChanged != null) {
            VippieApplication
                    .getSipManager()
                    .getPresenceManager()
                    .unRegisterPresenceChangedReceiver(this, mOnPresenceChanged.sipUri, mOnPresenceChanged);
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        // Falls back from contact name to the address display name, then to the user part when
        // that display name is empty.
        return mContact != null ? mContact.getDisplayName() : TextUtils.isEmpty(mReceiverUri.getDisplayName()) ? mReceiverUri.getUser() : mReceiverUri.getDisplayName();
    }

    private void updatePresenceStatus() {
        // External addresses get no presence tracking; the null check makes repeated onResume
        // calls register only once.
        if (!mReceiverUri.isExternal()) {
            if (mOnPresenceChanged == null) {
                final SipFormattedUri sipFormattedUri = mReceiverUri.buildFormattedUri();
                mOnPresenceChanged = new OnUserPresenceChangedReceiver(this, sipFormattedUri);
                VippieApplication
                        .getSipManager()
                        .getPresenceManager()
                        .registerPresenceChangedReceiver(this, sipFormattedUri, mContact != null ? mContact.getId() : -1, mOnPresenceChanged);
            }
        }
    }

    private void postPresenceText(String text) {
        // Routes text through the handler so the header is updated on the handler's thread rather
        // than in the broadcast callback.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, text);
        mHandler.sendMessage(msg);
    }

    final void propagateStatusFromIntent(Intent intent) {
        // A missing status extra reads as 0, which hits the default branch and leaves the presence
        // text unchanged.
        int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
        switch (status) {
            case 4:
                postPresenceText(getString(R.string.presence_away));
                break;
            case 3: {
                final long timestamp = intent.getLongExtra(
                        "onPresenceChangedTimestampExtra",
                        -1);
                // Status 3 with a positive timestamp shows relative last-seen text at minute
                // resolution, e.g. ten minutes before now gives the locale's "10 minutes ago";
                // otherwise it shows the offline string.
                if (timestamp > 0) {
                    final CharSequence text =
                            DateUtils.getRelativeTimeSpanString(
                                    timestamp,
                                    Calendar.getInstance().getTimeInMillis(),
                                    DateUtils.MINUTE_IN_MILLIS
                            );
                    postPresenceText(text.toString());
                } else {
                    postPresenceText(getString(R.string.presence_offline));
                }
                break;
            }
            case 5:
                postPresenceText(getString(R.string.presence_busy));
                break;
            case 2:
                postPresenceText(getString(R.string.presence_online));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSipInfo(SipUri contact, String info) {
        try {
            // Takes the text between the typing_state tags; if they are absent, indexOf returns
            // -1, substring throws, and the catch below logs it.
            String indicator = info.substring(info.indexOf("<typing_state>") + "<typing_state>".length(),
                    info.indexOf("</typing_state>"));
            if (contact.getDisplayName() != null) {
                SipUri formattedToReceiver = mReceiverUri.buildFormattedUri();
                // A sender counts as this conversation's peer if either display name or user part
                // matches the formatted receiver address.
                if (contact.getDisplayName().equals(formattedToReceiver.getDisplayName())
                        || contact.getUser().equals(formattedToReceiver.getUser())) {
                    // Only "start" shows the typing indicator; any other value hides it.
                    if ("start".equals(indicator)) {
                        mToolbarHeader.startTyping();
                    } else {
                        mToolbarHeader.stopTyping();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    static class MessagesHandler extends Handler {
        final MessagesFragmentActivity activity;

        /**
         * Constructor binds the parent activity
         *
         * @param activity the parent activity
         */
        MessagesHandler(MessagesFragmentActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PRESENCE_TEXT: {
                    String statusText = (String)msg.obj;
                    activity.mToolbarHeader.setPresenceText(statusText);
                    break;
                }
            }
        }
    }

    static class OnUserPresenceChangedReceiver extends BroadcastReceiver {

        /**
         * Kept so onDestroy can unregister with the exact address used for registration.
         */
        SipUri sipUri;

        final MessagesFragmentActivity activity;

        /**
         * Constructor binds the parent activity
         *
         * @param activity the parent activity
         */
        public OnUserPresenceChangedReceiver(MessagesFragmentActivity activity, SipUri sipUri) {
            super();
            this.activity = activity;
            this.sipUri = sipUri;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // Hands every presence broadcast to the activity, which maps its status extra to
            // toolbar text.
            activity.propagateStatusFromIntent(intent);
        }
    }
}
