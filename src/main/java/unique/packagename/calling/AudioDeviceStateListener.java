/*
 * Relays speaker on/off changes from the audio manager to the call fragment, but only while that
 * fragment exists and is attached.
 */
package unique.packagename.calling;

class AudioDeviceStateListener implements AppRTCAudioManager.OnAudioDeviceStateChanged {
    final CallActivity activity;

    AudioDeviceStateListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpeakerChanged(boolean on) {
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onSpeakerChanged(on);
        }
    }
}
