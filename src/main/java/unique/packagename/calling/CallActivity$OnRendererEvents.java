/*
 * A WebRTC renderer listener for one video side, local or remote according to isLocal. The first
 * rendered frame triggers a UI-thread refresh of the video views; resolution changes are ignored.
 */
package unique.packagename.calling;

import org.webrtc.RendererCommon;

class CallActivity$OnRendererEvents implements RendererCommon.RendererEvents {

  public CallActivity$OnRendererEvents(CallActivity callActivity, boolean isLocal)
  {
    activity = callActivity;
    this.isLocal = isLocal;
  }

  public void onFirstFrameRendered()
  {
    activity.runOnUiThread(new CallActivity$OnRendererEvents$UpdateVideoViewsRunnable(this));
  }

  public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation)
  {
  }

  final CallActivity activity;
  boolean isLocal;
}
