package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

/**
 * Accepts the second call with video: a tap passes that call's id to onCallAccept with video set
 * to true. initSecondCallViews captures the call whenever it rebinds the panel.
 */
class CallBarFragment$SecondAcceptVideoClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$SecondAcceptVideoClickListener(CallBarFragment callBarFragment, ISipCall call)
  {
    super();
    fragment = callBarFragment;
    secondCall = call;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.onCallAccept(secondCall.getId(), true);
  }

  private final ISipCall secondCall;
  final CallBarFragment fragment;
}
