/*
 * Receives WebRTC connection callbacks for one peer connection and turns them into calls on the
 * shared PeerConnectionClient. Signaling changes read the audio direction of the local SDP and
 * report session state to the client's events. ICE connection and remote stream handling is queued
 * on the client's executor, while ICE gathering state is stored on the client and raised as an
 * executor signal. The observer only learns its connection through setPeerConnection, so
 * onSignalingChange and onAddStream need it set before they fire.
 */
package unique.packagename.calling;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaSdp.MediaState;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.CallState;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

class PeerConnectionClient$PCObserver implements PeerConnection.Observer {

	private static final String TAG = "PCRTCClient";

	final PeerConnectionClient client;
	/**
	 * Set only through setPeerConnection; onSignalingChange and the onAddStream runnable
	 * dereference it without a null check.
	 */
	PeerConnection peerConnectionInternal;

	PeerConnectionClient$PCObserver(PeerConnectionClient cl) {
		client = cl;
	}
	@Override
	public void onIceCandidate(final IceCandidate candidate) {
	}
	@Override
	public void onSignalingChange(SignalingState newState) {

		// A closed signaling state marks the call CLOSED, which SDPObserver checks so that late
		// SDP callbacks are dropped.
		if (PeerConnection.SignalingState.CLOSED.equals(newState)) {
			peerConnectionInternal.setCallState(CallState.CLOSED);
		} else {
			// No event is sent until a local description exists, because the audio direction is
			// read from it.
			if (peerConnectionInternal.getLocalDescription() != null) {
				SessionDescriptionParser parser = SessionDescriptionParser
						.parseSdp(peerConnectionInternal.getLocalDescription().description);

				// In STABLE the two trailing flags encode the local audio direction: SENDRECV
				// gives (false, false), SENDONLY (true, false), RECVONLY (false, true); any other
				// direction, such as inactive, sends no event. Every non-stable state reports
				// false with both flags false.
				if (PeerConnection.SignalingState.STABLE.equals(newState)) {
					if (MediaState.SENDRECV.equals(parser.getAudioSdp().getMediaState())) {
						client.events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, false);
					} else if (MediaState.SENDONLY.equals(parser.getAudioSdp().getMediaState())) {
						client.events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), true, false);
					} else if (MediaState.RECVONLY.equals(parser.getAudioSdp().getMediaState())) {
						client.events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, true);
					}
				} else {
					client.events.onSessionStateChanged(false, peerConnectionInternal.getCallId(), false, false);
				}
			}
		}
	}
	@Override
	public void onIceConnectionChange(final IceConnectionState newState) {

		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "IceConnectionState: " + newState);
				if (newState == IceConnectionState.CONNECTED) {
					// Tells events whether the active connection currently has an enabled local
					// video track.
					client.events.onIceConnected(client.hasVideoActive());
				} else if (newState == IceConnectionState.DISCONNECTED) {

				} else if (newState == IceConnectionState.FAILED) {
					client.reportError("ICE connection failed.");
				}
			}
		});
	}
	@Override
	public void onIceGatheringChange(IceGatheringState newState) {
		Log.d(TAG, "IceGatheringState: " + newState);
		// The state is stored before the signal fires, so an SDPObserver.onSetLocalSuccess that
		// arrives after COMPLETE runs at once instead of waiting for a signal that has already
		// passed.
		client.iceGatheringState = newState;
		client.executor.triggerState(newState.name());
	}
	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {

	}
	@Override
	public void onAddStream(final MediaStream stream) {

		Log.d(TAG, "onAddStream " + stream);
		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				// A stream with more than one audio or video track is rejected through
				// reportError, which notifies events only once and then latches the client's error
				// flag.
				if ((stream.audioTracks.size() > 1) || (stream.videoTracks.size() > 1)) {
					client.reportError("Weird-looking stream: "
							+ String.valueOf(stream));
					return;
				}
				
				if (stream.videoTracks.size() == 1) {
					VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
					remoteVideoTrack.setEnabled(true);
					remoteVideoTrack.addRenderer(new VideoRenderer(client.remoteRender));
				} else {
					// If the remote stream has no video, the local video track is disabled rather
					// than removed, so hasVideoActive then returns false while the track stays in
					// the stream.
					if (peerConnectionInternal.hasVideoTrack()) {
						client.localVideoTrack.setEnabled(false);
					}
				}
			}
		});
	}
	@Override
	public void onRemoveStream(final MediaStream stream) {

		Log.d(TAG, "onRemoveStream " + stream);
	}
	@Override
	public void onDataChannel(final DataChannel dc) {
		// Any data channel is treated as a connection error.
		client.reportError("AppRTC doesn't use data channels, but got: " + dc.label()
				+ " anyway!");
	}
	@Override
	public void onRenegotiationNeeded() {
	}
	@Override
	public void setPeerConnection(PeerConnection peerConnectionInternal) {
		this.peerConnectionInternal = peerConnectionInternal;
	}
}
