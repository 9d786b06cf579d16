/*
 * Screen flow for creating a group chat: a multiple-choice buddy picker comes first, then the
 * chosen contacts plus the current user become members of new thread data. A create fragment then
 * edits the subject and avatar of that data. Confirming saves a create-group notification event
 * for processing; offline the screen closes at once, while online it shows a progress dialog and
 * waits. A content observer registered for the activity's lifetime reads mGroupChatData and, when
 * a matching new-group result arrives, opens the thread and finishes the activity.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment.OnMultipleChoiceListener;
import unique.packagename.dialog.PhotoChangeDialogFragment.OnPhotoActionChosen;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.GroupChatInfoFragment.IGroupChatInfoListener;
import unique.packagename.messages.groupchat.widget.GroupChatCreateFragment;
import unique.packagename.messages.groupchat.widget.GroupChatCreateFragment.OnGroupChatCreateListener;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends InnerActivity implements OnMultipleChoiceListener,
        OnPhotoActionChosen, IGroupChatInfoListener, OnGroupChatCreateListener {

    private static final String TAG = "GroupChatCreateAct";
    /**
     * Holds this activity and is registered in onCreate and unregistered in onDestroy. The
     * no-argument Handler binds callbacks to the thread that constructs the activity.
     */
    private ContentObserver mNotificationObserver = new NotificationContentObserver(this, new Handler());

    /**
     * Loading dialog, used during temporary network loading process.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set when the create fragment is pushed and null before that, hence the null checks in the
     * avatar callbacks.
     */
    private GroupChatCreateFragment mCreateGCFragment;
    /**
     * Package-private because NotificationContentObserver reads it to match results; it stays null
     * until contacts are chosen.
     */
    GroupChatThreadData mGroupChatData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(getContext());

        // notifyForDescendants is true, so changes on URIs below CONTENT_URI also reach the
        // observer, which reads its query parameters.
        getContext().getContentResolver().registerContentObserver(
                EventsContract.GroupChatNotification.CONTENT_URI, true, mNotificationObserver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
    }

    @Override
    public Fragment getFragment() {
        // The first screen is the buddy picker in multiple-pick mode.
        return ContactsMultipleChoiceFragment.newInstance(ContactsFilter.BUDDY, ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER);
    }

    /**
     * Wrap contacts into members of group chat, together with the current user.
     *
     * @param contacts
     *            - ArrayList<Contact>
     * @return members keyed by login
     */
    private HashMap<String, GroupChatMemberData> wrapContactMembers(ArrayList<Contact> contacts) {
        String displayName = null;

        // The creator goes in first under the user name with the settings display name, so a
        // chosen contact with the same login replaces that entry.
        HashMap<String, GroupChatMemberData> groupChatMembers = new HashMap<String, GroupChatMemberData>(contacts.size());

        //ADD gc creator
        groupChatMembers.put(VippieApplication.getSettings().getUserName(),
                GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(),
                        VippieApplication.getSettings().getDisplayName(), ""));

        GroupChatMemberData groupChatMember;

        for (Contact contact : contacts) {
            // Contacts without a buddy phone are skipped
            Phone memberPhone = contact.getFirstBuddyPhone();

            if (memberPhone != null) {
                displayName = contact.getDisplayName();
                groupChatMember = GroupChatMemberData.newInstance(memberPhone.getLogin(), displayName, "");
                // Members are keyed by login, so contacts sharing a login collapse to one entry,
                // with the later put winning. For example, the user plus contacts A, B (no buddy
                // phone) and C gives three members.
                groupChatMembers.put(memberPhone.getLogin(), groupChatMember);
            }
        }

        return groupChatMembers;
    }

    /**
     * Reuses the single dialog created in onCreate; only the message changes between calls.
     */
    private void showProgressDialog(int message) {
        mProgressDialog.setMessage(getText(message));
        mProgressDialog.show();
    }

    /**
     * Called by the observer; it does nothing unless the dialog exists and is showing.
     */
    final void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onContactsChosen(ArrayList<Contact> listChosenContacts) {

        // The id is the current epoch time in milliseconds as decimal text.
        mGroupChatData = GroupChatThreadData.newInstance(
                String.valueOf(new Date().getTime()),
                GroupChatFragment.getLocalName(),
                wrapContactMembers(listChosenContacts));
        mGroupChatData.setStatus(GroupChatMemberData.Status.JOINED);

        mCreateGCFragment = GroupChatCreateFragment.newInstance(mGroupChatData);

        // Kept in mCreateGCFragment before pushing so that the avatar callbacks can refresh it.
        addToBackStack(mCreateGCFragment, null, null);
    }

    @Override
    public void onGroupChatCreateChosen(GroupChatThreadData groupChatData) {
        // A null or empty subject stops creation with a toast; the subject is also what the
        // observer uses to match the server result.
        if (StringUtils.isNullOrEmpty(groupChatData.getSubject())) {
            VippieApplication.showToast(getString(R.string.gc_subject_empty));
            return;
        }
        // Create group chat event.
        GroupChatNotificationEventData event = GroupChatNotificationEventData.newCreateGroupChat(
                groupChatData.getGcId(), groupChatData.getSubject(), groupChatData.getMembers());

        // Both branches save the event. Online, the dialog stays up until the observer handles a
        // matching NEW_GROUP change; offline, the activity finishes without waiting for any
        // result.
        if (Utils.isNetworkAvailable(this)) {
            showProgressDialog(R.string.gc_creating_msg);
            event.saveForProcessing(this);
        } else {
            event.saveForProcessing(this);
            finish();
        }
    }

    /**
     * Called from the observer with the id taken from the notification URI's last path segment.
     */
    final void showGroupChatMessagesThread(String groupChatId) {
        Intent intent = GroupChatActivity.newInstance(this, groupChatId);
        startActivity(intent);
    }

    @Override
    public void deletePhotoChosen() {
        // Requires mGroupChatData, which is set in onContactsChosen. The cache entry is removed so
        // that the fragment's redraw does not show the deleted image.
        File oldFile = new File(getAvatarFilePath());
        if (oldFile.exists()) {
            oldFile.delete();
            AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
        }
        if(mCreateGCFragment!=null){
            mCreateGCFragment.displayAvatar();
        }
    }

    private String getAvatarFilePath() {
        return mGroupChatData.getPhotoPath();
    }

    @Override
    public void onCrop(String sourcePath) {
        try {
            // Overwrites the avatar path with the cropped image, then evicts the cached copy so
            // that displayAvatar reloads it. On IOException the error is only logged and no
            // refresh happens.
            StorageUtils.copyFile(sourcePath, getAvatarFilePath());
            AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
            if(mCreateGCFragment!=null){
                mCreateGCFragment.displayAvatar();
            }
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
        }
    }

    @Override
    public void onSubjectChange(String subject) {
        // Ignored until contacts are chosen. The stored subject matters because the observer
        // compares incoming results against it.
        if(mGroupChatData!=null){
            mGroupChatData.setSubject(subject);
        }
    }

    @Override
    public void onAddMembers() {
        // Ignore, not used.
    }

    @Override
    public void onRemoveMember(GroupChatMemberData member) {
        // Ignore, not used.
    }

    @Override
    public void onLeaveGroup() {
        // Ignore, not used.
    }

    @Override
    public void onAddAdmin(GroupChatMemberData member) {
        // Ignore, not used.
    }

    @Override
    public void onDelAdmin(GroupChatMemberData member) {
        // Ignore, not used.
    }
}
