// Stand-in for org.webrtc.AudioTrack (custom WebRTC build, not served): an audio track that carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) {
		super(id);
	}
}
