package com.jalvatra.media.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * The call audio of the app: the volume keys of a call screen act on the call's stream, and the
 * audio returns to normal when the call screen ends.
 */
public class AudioController {

	private static final AudioController sInstance = new AudioController();

	public static AudioController getInstance() {
		return sInstance;
	}

	public void initActivity(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	public static void broadcastAudioNormal(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}
}
