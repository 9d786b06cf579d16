/*
 * Watches the phone's own call state and holds or resumes the in-app call around a native call.
 * Each broadcast reads the current TelephonyManager state and compares it with the last state
 * stored in mCurrentState, so only moves into or out of state 2 trigger work, posted to the UI
 * thread as the hold or unhold runnable.
 */
package unique.packagename.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

class CallActivity$OnIncomingNativeCallReceiver extends BroadcastReceiver {

  CallActivity$OnIncomingNativeCallReceiver(CallActivity callActivity)
  {
    super();
    mCurrentState = 0;
    activity = callActivity;
  }

  public void onReceive(Context context, Intent intent)
  {
    (new StringBuilder("OnIncomingNativeCallReceiver:")).append(intent);
    int callState = ((TelephonyManager)context.getSystemService("phone")).getCallState();
    (new StringBuilder("OnIncomingNativeCallReceiver current state:")).append(mCurrentState).append(" new state:").append(callState);
    // A native call went off-hook: put the VoIP call on hold
    if(callState == 2 && mCurrentState != 2)
    {
      activity.runOnUiThread(new CallActivity$OnIncomingNativeCallReceiver$HoldRunnable(this));
    }
    // The native call ended: resume the VoIP call
    if(callState != 2 && mCurrentState == 2)
    {
      activity.runOnUiThread(new CallActivity$OnIncomingNativeCallReceiver$UnholdRunnable(this));
    }
    // This is stored after both checks so the next broadcast compares against it; two off-hook
    // broadcasts in a row (2 then 2) do nothing the second time.
    mCurrentState = callState;
  }

  final CallActivity activity;
  /**
   * Starts at 0, so a first broadcast that already reports state 2 counts as a new off-hook change
   * and holds the call.
   */
  int mCurrentState;
}
