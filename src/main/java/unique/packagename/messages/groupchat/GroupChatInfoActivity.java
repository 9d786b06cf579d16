/*
 * Shows and edits one group chat's details by hosting a GroupChatInfoFragment and turning each
 * user action (subject, avatar, members, admins, leaving) into a GroupChatNotificationEventData
 * that is saved for processing. The group comes from the launching intent, either as a parcel or
 * looked up by id through GroupEntityImpl. While the screen is open it watches the group's
 * notification URI with a content observer. It also listens for a SIP info broadcast whose JSON
 * body updates mGroupChatData in place and refreshes the fragment. Both listeners are registered
 * in onCreate only when the group loaded, and onDestroy unregisters them under the same null
 * check.
 */
package unique.packagename.messages.groupchat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatInfoActivity extends InnerActivity implements PhotoChangeDialogFragment.OnPhotoActionChosen, GroupChatInfoFragment.IGroupChatInfoListener {

    private static final String JSON_ACTION = "action";
    private static final String TAG = "GroupChatInfoActivity";
    private static final String EXTRA_GC = "extra_gc";
    private static final String EXTRA_GC_ID = "extra_gc_id";

    /**
     * Request code for the contacts picker started in onAddMembers; onActivityResult matches on
     * it.
     */
    private static final int REQUEST_PICK_CONTACTS_FOR_ADD = 0x01;
    /**
     * Shared group state: set once in onCreate, then changed in place by SIP info updates and read
     * by every action handler for its gcId.
     */
    GroupChatThreadData mGroupChatData;
    GroupChatInfoFragment mFragment;
    /**
     * Built during field initialisation, so its Handler is bound to the thread that constructs the
     * activity.
     */
    private ContentObserver mNotificationObserver = new GroupChatInfoNotificationObserver(GroupChatInfoActivity.this, new Handler());

    private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SipUri sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            final String sipInfoBody = intent.getStringExtra("EXTRA_SIP_INFO_BODY");

            try {
                // A body that is not valid JSON is only logged; a body without an "action" key is
                // ignored silently.
                final JSONObject jsonObject = new JSONObject(sipInfoBody);
                if (jsonObject.has(JSON_ACTION)) {
                    // The data update and fragment refresh are posted to the UI thread because
                    // setData touches the fragment.
                    GroupChatInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGroupChatData.updateViaSipInfo(jsonObject);
                            mFragment.setData(mGroupChatData);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.w(TAG, "Cannot parse json media state changes");
            }


        }
    };






    /**
     * Carries only the id, so onCreate has to load the group from the store.
     */
    public static Intent newInstance(Context context, String gcId) {
        Intent intent = new Intent(context, GroupChatInfoActivity.class);
        intent.putExtra(EXTRA_GC_ID, gcId);
        return intent;
    }

    /**
     * Carries both the parcel and the id, so onCreate can skip the store lookup.
     */
    public static Intent newInstance(Context context, GroupChatThreadData data) {
        Intent intent = new Intent(context, GroupChatInfoActivity.class);
        intent.putExtra(EXTRA_GC, data);
        intent.putExtra(EXTRA_GC_ID, data.getGcId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parcel wins; the store is queried only when there is no parcel and the id is
        // non-empty.
        mGroupChatData = (GroupChatThreadData)getIntent().getParcelableExtra(EXTRA_GC);
        if(mGroupChatData == null && !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_GC_ID))) {
            mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), getIntent().getStringExtra(EXTRA_GC_ID));
        }
        // super.onCreate is still called on this path because Android requires it even when the
        // activity finishes at once.
        if(mGroupChatData == null) {
            Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
            finish();
            super.onCreate(savedInstanceState);
        } else {
            // mFragment and mGroupChatData are both set before super.onCreate, so getFragment and
            // getName return them from then on.
            mFragment = GroupChatInfoFragment.newInstance(mGroupChatData);
            super.onCreate(savedInstanceState);
            // The observed URI is CONTENT_URI with gcId appended, e.g. gcId "g42" gives ".../g42".
            // With notifyForDescendants false, only changes to that exact URI are reported.
            Uri uri = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon()
                    .appendPath(mGroupChatData.getGcId()).build();
            getContentResolver().registerContentObserver(uri,false,mNotificationObserver);
            // On API 33 and later the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mMediaStateReceiver, new IntentFilter("com.jalvatra.vippie2.SIP_INFO_MSG"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mMediaStateReceiver, new IntentFilter("com.jalvatra.vippie2.SIP_INFO_MSG"));
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration condition; unregisterReceiver throws for a receiver that was
        // never registered, so nothing is unregistered when the group failed to load.
        if (mGroupChatData != null) {
            getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
            unregisterReceiver(mMediaStateReceiver);
        }
    }





    @Override
    public String getName() {
        return mGroupChatData.getSubject();
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onSubjectChange(String newSubject) {
        setActionBarTitle(newSubject);
        // The old subject is read from the stored group rather than mGroupChatData. The event
        // records both subjects, and only then is mGroupChatData written back under its gcId.
        GroupChatThreadData data = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId());
        String oldSubject = data.getSubject();
        GroupChatNotificationEventData.newSubjectChange(mGroupChatData.getGcId(), newSubject, oldSubject).saveForProcessing(this);
        GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatData.getGcId(), mGroupChatData);
    }

    @Override
    public void deletePhotoChosen() {
        // The file and its cache entry are removed only if the file exists, but the avatar is
        // redrawn and the removal event is queued in either case.
        File f = new File(getPhotoFilePath());
        if(f.exists()) {
            f.delete();
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
        }
        mFragment.displayAvatar();
        GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), false).saveForProcessing(this);

    }


    /**
     * Avatar path is the avatars folder plus gcId plus ".jpg", e.g. gcId "g42" gives "<avatars
     * folder>g42.jpg"; deletePhotoChosen and onCrop both use it.
     */
    private String getPhotoFilePath() {
        String path =  new StringBuilder(StorageUtils.getFolder("avatars/")).append(mGroupChatData.getGcId()).append(".jpg").toString();
        return path;
    }

    @Override
    public void onCrop(String croppedPath) {
        try {
            // If the copy throws IOException, the error is logged and neither the redraw nor the
            // change event happens.
            StorageUtils.copyFile(croppedPath, getPhotoFilePath());
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath()); //For to force reloading
            mFragment.displayAvatar();
            GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), true).saveForProcessing(this);
        } catch (IOException e) {
            Log.e(TAG, "",e);
        }
    }

    @Override
    public void onAddMembers() {
        // The picker is limited to the BUDDY filter; its result arrives in onActivityResult under
        // REQUEST_PICK_CONTACTS_FOR_ADD.
        Intent i = ContactsFragmentActivity.newMutliChooserContacts(this, ContactsFilter.BUDDY);
        startActivityForResult(i, REQUEST_PICK_CONTACTS_FOR_ADD);
    }

    @Override
    public void onRemoveMember(GroupChatMemberData data) {
        // Removal is only queued as an event; the fragment is not changed here.
        GroupChatNotificationEventData.newDelMember(mGroupChatData.getGcId(), data.getLogin(), data.getDisplayName()).saveForProcessing(this);
    }

    @Override
    public void onLeaveGroup() {
        showLeaveDialog();
    }

    private void showLeaveDialog() {
        // The positive button dismisses the dialog and queues a leave event; the negative button
        // does nothing.
        Dialog leaveDialog = GroupChatDialogProvider.getLeaveDialog(this, new GroupChatDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
            dialog.dismiss();
            GroupChatNotificationEventData.newLeaveGroup(mGroupChatData.getGcId()).saveForProcessing(GroupChatInfoActivity.this);
            }

            @Override
            public void onNegative() {
            }
        }).show();
        // The layout is set on the shown dialog's window so it spans the full screen width with
        // height fitted to its content.
        leaveDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onAddAdmin(GroupChatMemberData data) {
        GroupChatNotificationEventData.newAddAdmin(mGroupChatData.getGcId(), data.getLogin(), data.getDisplayName()).saveForProcessing(this);
    }

    @Override
    public void onDelAdmin(GroupChatMemberData data) {
        GroupChatNotificationEventData.newDelAdmin(mGroupChatData.getGcId(), data.getLogin(), data.getDisplayName()).saveForProcessing(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so no add event is queued for them.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PICK_CONTACTS_FOR_ADD:
                Collection<GroupChatMemberData> newMembers = wrapPickedContacts(data);
                GroupChatNotificationEventData.newAddMember(mGroupChatData.getGcId(), newMembers).saveForProcessing(this);
                break;
        }
    }

    /**
     * Members are keyed by the login of each contact's first buddy phone, so contacts sharing a
     * login collapse to the last one and contacts without a buddy phone are skipped. E.g. three
     * picks, two with login "bob" and one without a buddy phone, give one member.
     */
    private Collection<GroupChatMemberData> wrapPickedContacts(Intent data) {
        ArrayList<Contact> contactsPicked = data.getParcelableArrayListExtra("key_multiple_contacts_picked");
        Map<String, GroupChatMemberData> contacts = new HashMap<String, GroupChatMemberData>(contactsPicked.size());
        for(Contact contact : contactsPicked) {
            Phone phone = contact.getFirstBuddyPhone();
            if(phone != null) {
                contacts.put(phone.getLogin(), GroupChatMemberData.newInstance(phone.getLogin(), contact.getDisplayName(), ""));
            }
        }
        return contacts.values();
    }
}
