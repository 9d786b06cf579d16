// Stand-in for org.webrtc.MediaStream (custom WebRTC build, not served): a labelled set of audio and video
// tracks, with the custom build's getAudioTrack/getVideoTrack/hasVideoTrack.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
	private final String label;

	MediaStream(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	/**
	 * A null track gives false here, while the WebRTC class reads the track's native handle at
	 * once and so throws on null.
	 */
	public boolean addTrack(AudioTrack track) {
		return track != null && !audioTracks.contains(track) && audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return track != null && !videoTracks.contains(track) && videoTracks.add(track);
	}

	public boolean removeTrack(AudioTrack track) {
		return audioTracks.remove(track);
	}

	public boolean removeTrack(VideoTrack track) {
		return videoTracks.remove(track);
	}

	public AudioTrack getAudioTrack() {
		return audioTracks.isEmpty() ? null : audioTracks.getFirst();
	}

	public VideoTrack getVideoTrack() {
		return videoTracks.isEmpty() ? null : videoTracks.getFirst();
	}

	public boolean hasVideoTrack() {
		return !videoTracks.isEmpty();
	}

	@Override
	public String toString() {
		return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
	}
}
