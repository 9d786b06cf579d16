// Stand-in for org.webrtc.VideoSource (custom WebRTC build, not served): a camera source that keeps its
// running state; it captures nothing.
package org.webrtc;

public class VideoSource {
	final VideoCapturerAndroid capturer;
	final MediaConstraints constraints;
	boolean running = true;

	VideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
		this.capturer = capturer;
		this.constraints = constraints;
	}

	public void stop() {
		running = false;
	}

	public void restart() {
		running = true;
	}

	public void dispose() {
		running = false;
	}
}
