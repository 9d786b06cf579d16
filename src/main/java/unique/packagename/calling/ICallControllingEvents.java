/*
 * Commands the call screen's fragments send to the hosting activity, which CallFragment casts to
 * this type; calls are named by their int id, and the getters let a fragment read back speaker and
 * mute state after a command.
 */
package unique.packagename.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * Commands of the call screen's fragments to their activity.
 */
public interface ICallControllingEvents {

	void onCallHangUp(int callId);

	void onCallHangUpAndChangeActive(int callId);

	void onCallAccept(int callId, boolean video);

	/**
	 * Returns the resulting hold state, which CallFragment shows as the hold button's selection.
	 */
	boolean onCallInitHold();

	void onCameraSwitch();

	RendererCommon.ScalingType onVideoScalingSwitch();

	void changeSpeaker();

	boolean isSpeakerOn();

	boolean isMicrophoneMute();

	void setMicrophoneMute(boolean mute);

	void switchCall();

	void addCall();

	void initTransferring(int callId);

	void mergeCalls();

	void sendDTMF(String tone);

	void initEnableVideo(boolean enabled);

	void onChatEnter(SipUri remoteUri, Contact contact);
}
