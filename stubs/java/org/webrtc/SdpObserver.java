// Stand-in for org.webrtc.SdpObserver (custom WebRTC build, not served): bound to one peer connection when it is
// created; reports created descriptions and the outcome of setting the local or the remote one.
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetLocalSuccess();

	void onSetRemoteSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);

	void setPeerConnection(PeerConnection peerConnection);
}
