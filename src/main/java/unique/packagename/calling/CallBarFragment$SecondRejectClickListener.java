/*
 * Rejects the second call: a tap passes its id to onCallHangUpAndChangeActive, the same path the
 * main panel's hang-up button uses.
 */
package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

class CallBarFragment$SecondRejectClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$SecondRejectClickListener(CallBarFragment callBarFragment, ISipCall call)
  {
    super();
    fragment = callBarFragment;
    secondCall = call;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.onCallHangUpAndChangeActive(secondCall.getId());
  }

  private final ISipCall secondCall;
  final CallBarFragment fragment;
}
