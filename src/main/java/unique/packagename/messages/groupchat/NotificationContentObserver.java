/*
 * Watches group chat notifications on behalf of GroupChatCreateActivity. When a NEW_GROUP change
 * arrives whose subject equals the pending chat's subject, it opens that chat's thread unless an
 * error is reported, then dismisses the progress dialog and finishes the activity.
 */
package unique.packagename.messages.groupchat;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;

class NotificationContentObserver extends ContentObserver {
    final GroupChatCreateActivity activity;

    NotificationContentObserver(GroupChatCreateActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Nothing is pending before contacts are chosen, so changes are ignored until then.
        if (activity.mGroupChatData == null) {
            return;
        }

        String subTypeStr = uri.getQueryParameter("subtype");
        if (TextUtils.isEmpty(subTypeStr)) {
            return;
        }

        // The subtype text must name a SubType constant; only NEW_GROUP is acted on.
        SubType subType = SubType.valueOf(subTypeStr);
        switch (subType) {
            case NEW_GROUP:
                // data2 carries the subject, while the URI's last path segment carries the new
                // group chat id.
                String subject = uri.getQueryParameter("data2");
                if (subject.equals(activity.mGroupChatData.getSubject())) {
                    String error = uri.getQueryParameter("error");
                    if (TextUtils.isEmpty(error)) {
                        // No error, open message thread for this new group chat, and terminate this activity.
                        activity.showGroupChatMessagesThread(uri.getLastPathSegment());
                    }

                    // Runs on success and on error alike, so a failed create also closes the
                    // screen without opening a thread.
                    activity.dismissProgressDialog();
                    activity.finish();
                }
                break;
            default:
                break;
        }

    }
}
