/*
 * Runs on the UI thread after a first video frame. It marks the side that produced the frame as
 * enabled, keeps the other side's current flag, and passes both to
 * updateVideoViewsToMediaDirections.
 */
package unique.packagename.calling;

class CallActivity$OnRendererEvents$UpdateVideoViewsRunnable implements
    Runnable {

  CallActivity$OnRendererEvents$UpdateVideoViewsRunnable(CallActivity$OnRendererEvents rendererEvents)
  {
    super();
    events = rendererEvents;
  }

  public void run()
  {
    // For a local renderer this passes (true, mVideoRemoteEnable); for a remote renderer it passes
    // (mVideoLocalEnable, true).
    if(events.isLocal)
    {
      CallActivity callActivity = events.activity;
      boolean remoteEnabled = events.activity.mVideoRemoteEnable;
      callActivity.updateVideoViewsToMediaDirections(true, remoteEnabled);
      return;
    } else
    {
      CallActivity callActivity = events.activity;
      boolean localEnabled = events.activity.mVideoLocalEnable;
      callActivity.updateVideoViewsToMediaDirections(localEnabled, true);
      return;
    }
  }

  final CallActivity$OnRendererEvents events;
}
