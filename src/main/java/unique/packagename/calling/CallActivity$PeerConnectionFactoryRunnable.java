/*
 * Lazily creates the peer connection factory, then resumes a room connection that arrived before
 * it. If a disconnect was requested while the factory was missing, it disconnects right after
 * creating it and skips the room step. Otherwise any stored signalingParameters go to
 * onConnectedToRoomInternal.
 */
package unique.packagename.calling;

import android.util.Log;

class CallActivity$PeerConnectionFactoryRunnable implements Runnable {

  CallActivity$PeerConnectionFactoryRunnable(CallActivity callActivity)
  {
    super();
    activity = callActivity;
  }

  public void run()
  {
    // Only a run that finds no client creates one; later runs go straight to the signaling check.
    if(activity.peerConnectionClient == null)
    {
      long delay = System.currentTimeMillis() - activity.callStartedTimeMs;
      activity.peerConnectionClient = PeerConnectionClient.getInstance();
      activity.peerConnectionClient.createPeerConnectionFactory(activity, activity);
      if(activity.isDisconnectInProgress)
      {
        activity.disconnect();
        return;
      }
    }
    if(activity.signalingParameters != null)
    {
      Log.w("CallActivity", "EGL context is ready after room connection.");
      activity.onConnectedToRoomInternal(activity.signalingParameters);
    }
  }

  final CallActivity activity;
}
