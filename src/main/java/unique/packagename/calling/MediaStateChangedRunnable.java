/*
 * Brings the video views and the audio route in line with a call's current media directions.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

class MediaStateChangedRunnable implements Runnable {
    final CallActivity activity;
    final ISipCall call;

    MediaStateChangedRunnable(CallActivity activity, ISipCall call) {
        this.activity = activity;
        this.call = call;
    }

    @Override
    public void run() {
        boolean videoLocalEnable;
        boolean videoRemoteEnable;

        // Both flags are read from the call when run, not when this object is built.
        videoLocalEnable = call.isVideoLocalEnable();
        videoRemoteEnable = call.isVideoRemoteEnable();
        activity.updateVideoViewsToMediaDirections(videoLocalEnable, videoRemoteEnable);
        // do not changed speaker when it changed manually
        if (!activity.mSpeakerManuallyChanged) {
            // Audio only routes to the earpiece; any video direction routes to the speaker phone,
            // e.g. local on and remote off gives speaker.
            if (!videoLocalEnable && !videoRemoteEnable) {
                activity.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            } else {
                activity.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        }
    }
}
