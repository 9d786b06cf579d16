/*
 * Reacts to notification changes for the open group chat, reading a sub-type and extra values from
 * query parameters of the changed URI and updating the activity's group status, fragment lock,
 * options menu and toolbar header.
 */
package unique.packagename.messages;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.thread.params.GroupChatMemberData.Status;

class NotificationContentObserver extends ContentObserver {

    final GroupChatActivity activity;

    NotificationContentObserver(GroupChatActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        StringBuilder builder = new StringBuilder("NotificationContentObserver.onChange: ");
        builder.append(uri);
        // Changes without a subtype parameter are ignored.
        String subtype = uri.getQueryParameter("subtype");

        if (TextUtils.isEmpty(subtype)) {
            return;
        }

        switch (SubType.valueOf(subtype)) {
            case ADD_MEMBER:
            case JOIN_GROUP:
            case DEL_MEMBER:
                // Member additions, removals and joins all mark the group JOINED and unlock the
                // chat.
                activity.mGroupChatThreadData.setStatus(Status.JOINED);
                activity.getFragment().unLockUi();
                activity.invalidateOptionsMenu();
                break;
            case LEAVE_GROUP:
                // data1 names who left; only the value "me" marks the group LEFT and locks the
                // chat.
                String whoLeavesGroup = uri.getQueryParameter("data1");
                if (whoLeavesGroup.equals("me")) {
                    activity.mGroupChatThreadData.setStatus(Status.LEFT);
                    activity.getFragment().lockUi();
                    activity.invalidateOptionsMenu();
                }
                break;
            case DEL_YOU:
                // Being removed from the group marks it DELETED and locks the chat.
                activity.mGroupChatThreadData.setStatus(Status.DELETED);
                activity.getFragment().lockUi();
                activity.invalidateOptionsMenu();
                break;

            //subject and avatar changes
            case SUBJECT_CHANGE:
                // data2 carries the new subject, passed straight to the header title.
                String whatHasChanged = uri.getQueryParameter("data2");
                activity.mToolbarHeader.loadTitle(whatHasChanged);
                break;
            case PHOTO_CHANGE:
                // Drops the cached avatar before the header reloads it, as the avatar task does
                // after a download.
                activity.clearAvatarCache();
                activity.mToolbarHeader.loadAvatar(activity.mGroupChatId, activity.mGroupChatThreadData);
                break;
            default:
                //nothing
                break;
        }
    }
}
