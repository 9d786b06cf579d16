/*
 * Hang-up listener for the main-panel call. CallBarFragment captures the call when it rebuilds the
 * panel; a tap passes that call's id to onCallHangUpAndChangeActive.
 */
package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

class CallBarFragment$MainHangUpClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$MainHangUpClickListener(CallBarFragment callBarFragment, ISipCall mainCall)
  {
    super();
    fragment = callBarFragment;
    call = mainCall;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.onCallHangUpAndChangeActive(call.getId());
  }

  private final ISipCall call;
  final CallBarFragment fragment;
}
