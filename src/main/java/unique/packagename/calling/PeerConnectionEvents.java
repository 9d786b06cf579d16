/*
 * Callbacks from PeerConnectionClient to the call screen covering local SDP, ICE connection,
 * statistics, errors, hold and video state and the end of calls; the callId argument ties most
 * events to a single call.
 */
package unique.packagename.calling;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;

/**
 * Events of the PeerConnectionClient for the call screen; they come from its executor thread.
 */
public interface PeerConnectionEvents {

	void onLocalDescription(int callId, PeerConnection.CallState state, SessionDescription sdp);

	void onIceConnected(boolean isIncomingCall);

	void onIceDisconnected(int callId);

	void onPeerConnectionClosed();

	void onPeerConnectionStatsReady(StatsReport[] reports);

	void onPeerConnectionError(String description);

	void onSetSdpFailure();

	void acceptPushCall(int callId, boolean video);

	void onRemoteVideoAnswer(int callId, boolean video);

	void delegateToNewPeerConnection(int callId, SessionDescriptionParser sdp);

	void onSessionStateChanged(boolean active, int callId, boolean localHold, boolean remoteHold);

	void onVideoStateChanged(int callId, boolean localVideo);

	void endCall(int callId);

	void noActivePeerConnections();
}
