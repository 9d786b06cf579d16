// Stand-in for org.webrtc.VideoRenderer (custom WebRTC build, not served): wraps the callbacks a track would
// hand frames to; no frames are produced.
package org.webrtc;

public class VideoRenderer {

	/** Where a renderer draws; VideoRendererGui.create hands these out. */
	public interface Callbacks {
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
