/*
 * Handles the results of SDP creation and application for one peer connection. A created
 * description is adjusted, then set locally; once set, it is handed to the client's events, but
 * only after ICE gathering has completed, which is tracked through the client's iceGatheringState
 * and executor signals. A successful remote set during local hold raises the LOCAL_HOLD signal
 * that the client's hold and switch flows wait on. Each callback is skipped after a client error,
 * and most are skipped when the connection is missing or closed.
 */
package unique.packagename.calling;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.CallState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

public class PeerConnectionClient$SDPObserver implements SdpObserver {
	
	final PeerConnectionClient client;
	PeerConnection peerConnectionInternal;
	
	public PeerConnectionClient$SDPObserver(PeerConnectionClient cl) {		
		client = cl;
	}
	@Override
	public void onCreateSuccess(final SessionDescription description) {
		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Late callbacks for a connection that is gone, closed or in error are dropped, so
				// nothing is set on a disposed connection.
				if (peerConnectionInternal == null || client.isError || CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
					return;
				}
				if (SessionDescription.Type.ANSWER.equals(description.type)) {
					SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(description.description);
					if (parser.getVideoSdp() != null) {
						// Port 0 for video in our own answer means the video section was declined;
						// initEnableVideo reads this flag to send a fresh offer with an ICE
						// restart when video is later turned on.
						if (parser.getVideoSdp().getPort() == 0) {
							client.mRejectedVideoState = true;
						}
					}
				} else if (SessionDescription.Type.OFFER.equals(description.type)) {
					// setRemoteDescription puts this parameter when the remote SDP had no
					// fingerprint, so our offer is stripped of fingerprint attributes in both the
					// audio and video sections to match.
					if (peerConnectionInternal.hasParameter("noFingerprint")) {
						SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(description.description);
						SessionDescriptionParser.FilterBuilder filterBuilder = parser.getFilterBuilder();
						if (filterBuilder.getAudioFilter() != null) {
							filterBuilder.getAudioFilter().addFilterOutAttr("fingerprint");
						}
						if (filterBuilder.getVideoFilter() != null) {
							filterBuilder.getVideoFilter().addFilterOutAttr("fingerprint");
						}
						filterBuilder.build();
						// The description object is changed in place, so the setLocalDescription
						// call below uses the filtered text.
						description.description = parser.getModifiedDescription().description;
					}
				} 
				
				peerConnectionInternal.setLocalDescription(description);
			}
		});
	}
	@Override
	public void onSetLocalSuccess() {
		Runnable localDescriptionRunnable = new Runnable() {
			public void run() {
				if (client.isError || peerConnectionInternal == null  || CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
					return;
				}
				client.events.onLocalDescription(peerConnectionInternal.getCallId(), peerConnectionInternal.getCallState(), peerConnectionInternal.getLocalDescription());
			}
		};
		
		// The local description is only handed to events after ICE gathering reaches COMPLETE; if
		// gathering already finished, the COMPLETE signal has already fired, so the runnable is
		// queued directly instead of waiting.
		if (IceGatheringState.COMPLETE.equals(client.iceGatheringState)) {
			client.executor.execute(localDescriptionRunnable);
		} else {
			client.executor.executeOnSignal(IceGatheringState.COMPLETE.name(), localDescriptionRunnable);
		}
	}
	@Override
	public void onSetRemoteSuccess() {
		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnectionInternal != null && !client.isError) {
					
					// Signal that the local hold negotiation has finished
					switch (peerConnectionInternal.getCallState()) {
					case LOCAL_HOLD:
						// Raising LOCAL_HOLD releases runnables registered with executeOnSignal by
						// initCallHold, switchCall and onCallAccept, so they run only after the
						// peer's answer to the hold offer has been applied.
						client.executor.triggerState(CallState.LOCAL_HOLD.name());
						break;
					default:  
						break;
					}														
				} 				
			}
		});
	}
	@Override
	public void onCreateFailure(final String error) {
		client.reportError("createSDP error: " + error);
	}
	@Override
	public void onSetFailure(final String error) {
		client.reportError("setSDP error: " + error);
		// Unlike creation failures, a failed set also notifies events separately, after the error
		// report.
		client.events.onSetSdpFailure();
	}
	@Override
	public void setPeerConnection(PeerConnection peerConnectionInternal) {
		this.peerConnectionInternal = peerConnectionInternal;
		
	}
}
