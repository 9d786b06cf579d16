// Stand-in for org.webrtc.VideoTrack (custom WebRTC build, not served): a video track that keeps its
// renderers; no frames flow.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
	final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

	VideoTrack(String id) {
		super(id);
	}

	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}

	public void removeRenderer(VideoRenderer renderer) {
		renderers.remove(renderer);
	}
}
