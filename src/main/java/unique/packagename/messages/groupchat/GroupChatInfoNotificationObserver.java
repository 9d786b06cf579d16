/*
 * Keeps an open group chat info screen in step with group notifications. When the watched content
 * changes, onChange reads the event subtype and its data from the notified URI's query parameters
 * and updates the activity's fragment. Subject and photo changes touch only those parts. Member
 * and admin changes refetch the whole group by its id, replace the activity's group data and hand
 * it to the fragment. ContentObserver delivers each change on the handler given to the
 * constructor.
 */
package unique.packagename.messages.groupchat;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import unique.packagename.events.EventsContract;

class GroupChatInfoNotificationObserver extends ContentObserver {
    final GroupChatInfoActivity activity;

    GroupChatInfoNotificationObserver(GroupChatInfoActivity groupChatInfoActivity, Handler handler) {
        super(handler);
        activity = groupChatInfoActivity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A URI without a subtype is ignored; a subtype that names no SubType constant makes
        // valueOf throw IllegalArgumentException.
        final String evSubType = uri.getQueryParameter("subtype");
        if(!TextUtils.isEmpty(evSubType)) {
            switch(EventsContract.GroupChatNotification.SubType.valueOf(evSubType)) {
                case SUBJECT_CHANGE:
                    String newSubject = uri.getQueryParameter("data2");
                    activity.mFragment.setSubject(newSubject);
                    break;
                case PHOTO_CHANGE:
                    activity.mFragment.displayAvatar();
                    break;
                case LEAVE_GROUP:
                    String login = uri.getQueryParameter("data1");
                    // A data1 of "me" marks the user's own leaving, which only resets the leave
                    // option; anyone else leaving changes the member list, so the group is
                    // refetched.
                    if(!login.equals("me")) {
                        activity.mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(activity.getContext(), activity.mGroupChatData.getGcId());
                        activity.mFragment.setData(activity.mGroupChatData);
                    } else {
                        activity.mFragment.setupLeaveGroupOption();
                    }
                    break;
                case DEL_YOU:
                    activity.mFragment.setupLeaveGroupOption();
                    break;
                // These five cases share one path: the group is fetched again by its id, stored
                // back on the activity and shown, so the fragment always shows the stored data.
                case ADD_MEMBER:
                case DEL_MEMBER:
                case ADD_ADMINS:
                case DEL_ADMINS:
                case JOIN_GROUP:
                    activity.mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(activity.getContext(), activity.mGroupChatData.getGcId());
                    activity.mFragment.setData(activity.mGroupChatData);
                    break;
            }

        }
    }
}
