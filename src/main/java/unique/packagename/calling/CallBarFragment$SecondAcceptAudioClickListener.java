/*
 * Accepts the second call without video: a tap passes that call's id to onCallAccept with video
 * set to false. initSecondCallViews captures the call whenever it rebinds the panel.
 */
package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

class CallBarFragment$SecondAcceptAudioClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$SecondAcceptAudioClickListener(CallBarFragment callBarFragment, ISipCall call)
  {
    super();
    fragment = callBarFragment;
    secondCall = call;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.onCallAccept(secondCall.getId(), false);
  }

  private final ISipCall secondCall;
  final CallBarFragment fragment;
}
