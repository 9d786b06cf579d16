/*
 * A deferred action that opens a group chat call for the stored group chat id;
 * JoinGroupChatRunnable places it in mPostFinishAction before disconnecting.
 */
package unique.packagename.calling;

import android.content.Intent;

class CallActivity$JoinToGroupChatAction implements CallActivity$IPostAction {

  public CallActivity$JoinToGroupChatAction(CallActivity callActivity, String gcId)
  {
    super();
    activity = callActivity;
    mGcId = gcId;
  }

  public void execute()
  {
    Intent intent = CallGroupChatActivity.newGroupChatCall(activity, mGcId, false);
    activity.startActivity(intent);
  }

  final CallActivity activity;
  private String mGcId;
}
