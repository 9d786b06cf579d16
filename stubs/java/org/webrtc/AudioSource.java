// Stand-in for org.webrtc.AudioSource (custom WebRTC build, not served): a microphone source that records nothing.
package org.webrtc;

public class AudioSource {
	final MediaConstraints constraints;

	AudioSource(MediaConstraints constraints) {
		this.constraints = constraints;
	}
}
