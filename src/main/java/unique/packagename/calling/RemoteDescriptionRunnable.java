/*
 * Applies a remote session description for a call: it builds a peer connection with the activity's
 * renderers and ICE servers, moves the session to the call id, then hands the parsed SDP to the
 * activity.
 */
package unique.packagename.calling;

import org.webrtc.SessionDescriptionParser;
import org.webrtc.VideoRendererGui;

class RemoteDescriptionRunnable implements Runnable {
    final CallActivity activity;

    final int callId;
    final SessionDescriptionParser newSdp;

    RemoteDescriptionRunnable(CallActivity activity, int callId, SessionDescriptionParser newSdp) {
        this.activity = activity;
        this.callId = callId;
        this.newSdp = newSdp;
    }

    @Override
    public void run() {
        activity.peerConnectionClient.createPeerConnection(VideoRendererGui.getEGLContext(),
                activity.localRender,
                activity.remoteRender,
                0,
                false,
                activity.signalingParameters.iceServers);
        activity.peerConnectionClient.moveSession(callId);
        // The description is applied only after the connection exists and the session points at
        // this call id.
        activity.onRemoteDescription(callId, newSdp);
    }
}
