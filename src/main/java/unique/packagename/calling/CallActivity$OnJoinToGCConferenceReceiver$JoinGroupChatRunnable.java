/*
 * Moves the activity from the current call to a group chat. It queues a JoinToGroupChatAction
 * whose id is the last path segment of the changed URI (a path ending in /gc42 gives gc42), then
 * disconnects.
 */
package unique.packagename.calling;

import android.net.Uri;

class CallActivity$OnJoinToGCConferenceReceiver$JoinGroupChatRunnable
    implements Runnable {

  CallActivity$OnJoinToGCConferenceReceiver$JoinGroupChatRunnable(CallActivity$OnJoinToGCConferenceReceiver conferenceReceiver, Uri groupChatUri)
  {
    super();
    receiver = conferenceReceiver;
    uri = groupChatUri;
  }

  public void run()
  {
    receiver.activity.mPostFinishAction = new CallActivity$JoinToGroupChatAction(receiver.activity, uri.getLastPathSegment());
    receiver.activity.disconnect();
  }

  final CallActivity$OnJoinToGCConferenceReceiver receiver;

  final Uri uri;
}
