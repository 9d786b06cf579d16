/*
 * Turns message codes into actions on the CallActivity it holds. Code 1 calls
 * showControlFragments(false), code 3 starts a call reconnect, and code 4 disconnects. Code 1
 * doubles as a delayed timer that the two helper methods schedule and cancel.
 */
package unique.packagename.calling;

import android.os.Handler;
import android.os.Message;

class CallActivity$ActiveCallViewHandler extends Handler {

  CallActivity$ActiveCallViewHandler(CallActivity callActivity)
  {
    super();
    activity = callActivity;
  }

  public void handleMessage(Message message)
  {
    super.handleMessage(message);
    switch(message.what)
    {
    default:
      return;

    case 1: 
      activity.showControlFragments(false);
      return;

    case 3: 
      // With no peer connection client there is nothing to reconnect, so a code 3 message is
      // dropped.
      if(activity.peerConnectionClient != null)
      {
        activity.peerConnectionClient.initCallReConnect(activity.appRtcClient.isOnHold(activity.peerConnectionClient.getActiveCallId()));
        return;
      }
      break;

    case 4: 
      activity.disconnect();
      return;
    }
  }

  public void scheduleHideViewsVisibility(long delayMs)
  {
    // Removing the pending code 1 message first restarts the timer, so repeated calls within the
    // delay push the hide back instead of queuing several hides.
    removeMessages(1);
    sendEmptyMessageDelayed(1, delayMs);
  }

  public void removeHideViewsVisibility()
  {
    removeMessages(1);
  }

  final CallActivity activity;
}
