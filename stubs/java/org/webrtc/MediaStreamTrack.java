// Stand-in for org.webrtc.MediaStreamTrack (custom WebRTC build, not served): a track that can be enabled; it
// carries no media.
package org.webrtc;

public class MediaStreamTrack {
	private final String id;
	private boolean enabled = true;

	MediaStreamTrack(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}

	public void dispose() {
	}
}
