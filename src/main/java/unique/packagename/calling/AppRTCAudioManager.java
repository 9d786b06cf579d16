/*
 * Wraps the system AudioManager for the length of a call. init saves the device's audio mode,
 * switches to communication mode and picks the output; close stops the tones, turns speaker and
 * mute off and puts the saved mode back. Each output change is reported to the AudioManagerEvents
 * listener. Tones go to the SIP stack's media manager, fetched on every call and skipped when
 * there is none.
 */
package unique.packagename.calling;

import android.content.Context;
import android.media.AudioManager;

import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.util.EnumSet;
import java.util.Set;

import unique.packagename.VippieApplication;

/**
 * The audio of a call: routing (earpiece or speaker), microphone mute and the tones of its
 * states (ringing, dialing, music on hold) from the SIP media manager.
 */
public class AppRTCAudioManager {

	/**
	 * Only two outputs: speakerphone off means the earpiece.
	 */
	public enum AudioDevice {
		EARPIECE, SPEAKER_PHONE
	}

	public enum AudioMode {
		RINGING, DIALING, ACTIVE, STOP
	}

	public interface AudioManagerEvents {
		void onAudioDeviceChanged(AudioDevice newAudioDevice, Set<AudioDevice> availableAudioDevices);
	}

	private final AudioManager mAudioManager;
	private final AudioManagerEvents mEvents;
	/**
	 * MODE_INVALID marks that no mode is saved yet; init saves only then, so a second init keeps
	 * the mode from before the call and not communication mode.
	 */
	private int mSavedMode = AudioManager.MODE_INVALID;

	private AppRTCAudioManager(Context context, AudioManagerEvents events) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mEvents = events;
	}

	public static AppRTCAudioManager create(Context context, AudioManagerEvents events) {
		return new AppRTCAudioManager(context, events);
	}

	public void init(Context context, boolean speaker) {
		if (mSavedMode == AudioManager.MODE_INVALID) {
			mSavedMode = mAudioManager.getMode();
		}
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setAudioDevice(speaker ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE);
	}

	public void close(Context context) {
		setAudioMode(AudioMode.STOP, false, null);
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		// close does not reset mSavedMode, so a later init reuses the mode saved first; if init
		// never ran, the mode is left alone.
		if (mSavedMode != AudioManager.MODE_INVALID) {
			mAudioManager.setMode(mSavedMode);
		}
	}

	public void setMicrophoneMute(boolean mute) {
		mAudioManager.setMicrophoneMute(mute);
	}

	public boolean isMicrophoneMute() {
		return mAudioManager.isMicrophoneMute();
	}

	public boolean isSpeakerOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	/**
	 * Toggles from the system's current speakerphone state, not from a stored field.
	 */
	public void changeSpeaker() {
		setAudioDevice(isSpeakerOn() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE);
	}

	public void setAudioDevice(AudioDevice device) {
		mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
		// The set of available devices is always both values.
		mEvents.onAudioDeviceChanged(device, EnumSet.allOf(AudioDevice.class));
	}

	/**
	 * Ringing plays the ringtone of the caller, dialing the ring-back tone; an active or stopped
	 * call silences both.
	 */
	public void setAudioMode(AudioMode mode, boolean incomingOrMulti, SipUri remoteUri) {
		ISipMediaManager media = VippieApplication.getSipManager().getMediaManager();
		if (media == null) {
			return;
		}
		// Both tones stop first so at most one plays; ACTIVE and STOP only stop them.
		media.stopRinging();
		media.stopDialing();
		if (mode == AudioMode.RINGING) {
			media.startRinging(remoteUri);
		} else if (mode == AudioMode.DIALING) {
			media.startDialing();
		}
	}

	public void setPlayMusicOnHold(boolean play) {
		ISipMediaManager media = VippieApplication.getSipManager().getMediaManager();
		if (media == null) {
			return;
		}
		if (play) {
			media.startPlayOnHoldMusic();
		} else {
			media.stopPlayOnHoldMusic();
		}
	}
}
