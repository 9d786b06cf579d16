// Stand-in for org.webrtc.DataChannel (custom WebRTC build, not served): a labelled data channel.
package org.webrtc;

public class DataChannel {
	private final String label;

	DataChannel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}
}
