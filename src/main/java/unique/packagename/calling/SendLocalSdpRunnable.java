/*
 * Delivers a locally created session description to the signaling client, then triggers the
 * signaling step matching the call state: an offer makes the call, local hold holds it, an answer
 * accepts it, and a re-invite re-invites.
 */
package unique.packagename.calling;

import org.webrtc.PeerConnection.CallState;
import org.webrtc.SessionDescription;

class SendLocalSdpRunnable implements Runnable {
    final CallActivity activity;
    final SessionDescription sdp;
    final int callId;
    final CallState callState;

    SendLocalSdpRunnable(CallActivity activity, SessionDescription sdp, int callId, CallState callState) {
        this.activity = activity;
        this.sdp = sdp;
        this.callId = callId;
        this.callState = callState;
    }

    @Override
    public void run() {
        // Without a signaling client nothing is sent at all.
        if (activity.appRtcClient != null) {
            activity.appRtcClient.onLocalSdpReady(callId, callState, sdp);
            // Any other call state only passes the SDP to onLocalSdpReady.
            switch (callState) {
                case SENDING_OFFER:
                    activity.appRtcClient.makeCall(callId);
                    break;
                case LOCAL_HOLD:
                    activity.appRtcClient.holdCall(callId);
                    break;
                case SENDING_ANSWER:
                    // The answer is marked ready before it is accepted.
                    activity.appRtcClient.answerCallReady(callId);
                    // Video is accepted only if the SDP has a video media line whose port is not
                    // 0; e.g. "m=video 9" accepts with video, while "m=video 0" or no video line
                    // accepts audio only.
                    if (sdp.description.contains("m=video")) {
                        if (sdp.description.contains("m=video 0")) {
                            activity.appRtcClient.acceptCall(callId, false);
                        }
                        else {
                            activity.appRtcClient.acceptCall(callId, true);
                        }
                    } else {
                        activity.appRtcClient.acceptCall(callId, false);
                    }
                    break;
                case SENDING_REINVITE:
                    activity.appRtcClient.reInvite(callId);
                    break;
            }
        }
    }
}
