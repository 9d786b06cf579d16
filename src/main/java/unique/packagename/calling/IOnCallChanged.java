/*
 * Callbacks the call screen gets when a call is added, removed, moved to a new id or changes
 * state, and when speaker or video changes.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

/**
 * Changes of the calls, for the call screen's fragment.
 */
public interface IOnCallChanged {

	void onCallAdded(ISipCall call);

	void onCallRelocated(int oldCallId, int callId);

	void onCallRemoved(ISipCall call);

	void onCallsSessionChanged(boolean newConnection, int callId, boolean isOnHold);

	void onCallStateChanged(int callId, int state);

	void onSpeakerChanged(boolean speakerOn);

	void onVideoSessionChanged(boolean localVideo, boolean remoteVideo);
}
