/*
 * Handles the HTTP reply to a group chat creation request: on success it saves a creation
 * notification for the new group, stores an action to join that group on the activity, and
 * transfers external calls to the group on the UI thread.
 */
package unique.packagename.calling;

import android.content.Context;

import com.jalvatra.vippie2.R;

import java.util.Collection;

import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

class CreateGroupChatTask extends HttpRequestAsyncTask {
    final CallActivity activity;
    final String owner;
    final Collection<GroupChatMemberData> members;

    CreateGroupChatTask(CallActivity activity, Context context, String owner, Collection<GroupChatMemberData> members) {
        super(context);

        this.activity = activity;
        this.owner = owner;
        this.members = members;
    }

    @Override
    public void onResponseResult(HttpActionResponse response) {
        // Once the activity is finishing nothing is saved, stored or transferred.
        if (activity.isFinishing()) return;

        // Any status other than OK is ignored without feedback.
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            // Result index 1 holds the group id, and index 0 the conference id set below.
            String groupId = response.getResults()[1];
            GroupChatNotificationEventData gData = GroupChatNotificationEventData.newCreateGroupChat(
                    groupId,
                    activity.getString(R.string.conference_title, owner),
                    members);
            gData.setConfId(response.getResults()[0]);
            gData.setState(3);
            gData.saveAndFinishProcessing(activity);

            // Stored on the activity instead of run here.
            activity.mPostFinishAction = new CallActivity.JoinToGroupChatAction(activity, groupId);
            activity.runOnUiThread(new TransferToGroupRunnable(this, groupId));
        }
    }
}
