/*
 * Disconnects the call whenever its broadcast arrives, ignoring the intent's contents. It posts
 * DisconnectRunnable through runOnUiThread so that disconnect() runs on the activity's UI thread.
 */
package unique.packagename.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CallActivity$OnPushCallCancelReceiver extends BroadcastReceiver {

  CallActivity$OnPushCallCancelReceiver(CallActivity callActivity)
  {
    super();
    activity = callActivity;
  }

  public void onReceive(Context context, Intent intent)
  {
    (new StringBuilder("onPushCallCaneled onReceive:")).append(intent);
    activity.runOnUiThread(new CallActivity$OnPushCallCancelReceiver$DisconnectRunnable(this));
  }

  final CallActivity activity;
}
