// Stand-in for org.webrtc.MediaCodecVideoEncoder (custom WebRTC build, not served): there is no hardware
// VP8 encoder behind this stand-in.
package org.webrtc;

public class MediaCodecVideoEncoder {
	public static boolean isVp8HwSupported() {
		return false;
	}
}
