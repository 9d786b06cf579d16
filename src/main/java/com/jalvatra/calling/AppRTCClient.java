/*
 * Declares the signalling contract between the call screen and the SIP calls. AppRTCClient takes
 * commands keyed by stack call id and reports call lists, while SignalingEvents carries events
 * back to the screen. SipCallHolder is one source of these events: it raises onCallAdded on add,
 * and onCallStateChanged on each state update, followed by onCallRemoved for state 6. It raises
 * onCallRelocated when a call whose id is not -1 moves, and onCallMediaStateChanged after a video
 * flag changes. SignalingParameters bundles what one call leg's peer connection starts from.
 */
package com.jalvatra.calling;

import android.content.Intent;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.CallState;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.calling.CallActivity;

/**
 * Signalling between the call screen and the SIP stack: the screen's commands go down through it,
 * the stack's events come back through SignalingEvents.
 */
public interface AppRTCClient {

	void createCall(ISipCall call);

	void closeCalls();

	boolean isCallAllowed(int callId, int callType);

	void answerCallReady(int callId);

	void acceptCall(int callId, boolean video);

	void acceptPushCall(int callId, boolean video);

	boolean isOnHold(int callId);

	int getCallState(int callId);

	void onLocalSdpReady(int callId, CallState state, SessionDescription localSdp);

	void setLocalSdpFailed();

	void makeCall(int callId);

	void holdCall(int callId);

	List<SipUri> getCallsUri();

	Map<SipUri, Integer> getCallsMapUri();

	boolean hasRejectIncomingCall(SipUri uri);

	void transferCallTo(int callId, SipUri uri);

	void endCall(int callId);

	void reInvite(int callId);

	void onVideoLocalChange(int callId, boolean enable);

	void onVideoRemoteChange(int callId, boolean enable);

	boolean hasAnyCalls();

	void sendLocalDescription(int callId, CallState state, SessionDescription sdp);

	void onIceConnected();

	CallActivity.IPostAction onPushCallCanceled(Intent intent);

	void onCallStateChanged(ISipCall call, int state, boolean video);

	void onCallAdded();

	void onCallAdded(ISipCall call);

	ISipCall findCallIsOnHold();

	void setOnHold(ISipCall call, boolean hold, boolean withMedia);

	void onCallUpdated(ISipCall call, int callId);

	void onCallRemoved(ISipCall call);

	void onCallMediaStateChanged(ISipCall call);

	/**
	 * The parameters of one call leg.
	 */
	class SignalingParameters {
		/**
		 * All fields are set once by the constructor; the list and the parser are kept as passed.
		 */
		public final List<PeerConnection.IceServer> iceServers;
		public final boolean initiator;
		public final int callType;
		/**
		 * Stack call id, the same key the AppRTCClient methods take.
		 */
		public final int callId;
		public final boolean videoRequested;
		public final SessionDescriptionParser offerSdp;

		public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, int callType,
				int callId, boolean videoRequested, SessionDescriptionParser offerSdp) {
			this.iceServers = iceServers;
			this.initiator = initiator;
			this.callType = callType;
			this.callId = callId;
			this.videoRequested = videoRequested;
			this.offerSdp = offerSdp;
		}
	}

	/**
	 * Events of the SIP stack for the call screen.
	 */
	interface SignalingEvents {

		void onConnectedToRoom(SignalingParameters params);

		boolean onRemoteDescription(int callId, SessionDescriptionParser sdp);

		void onConferenceStatusChanged(JSONObject status);

		void onChannelClose();

		void onChannelClose(int callId);

		void onChannelError(String description);

		void onCallStateChanged(ISipCall call, int callId, int state, boolean video);

		void onCallAdded(ISipCall call);

		/**
		 * SipCallHolder sends this after re-keying, so the call's own id already equals callId.
		 */
		void onCallRelocated(int oldCallId, int callId);

		/**
		 * From SipCallHolder this follows the state-6 onCallStateChanged, once the call has left
		 * the holder.
		 */
		void onCallRemoved(ISipCall call);

		void onCallMediaStateChanged(ISipCall call);

		void noAllowedCalls();

		void onTransferFailed();
	}
}
