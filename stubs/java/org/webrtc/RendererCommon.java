// Stand-in for org.webrtc.RendererCommon (custom WebRTC build, not served): renderer scaling types and events.
package org.webrtc;

public class RendererCommon {

	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
	}

	public interface RendererEvents {
		void onFirstFrameRendered();

		void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
	}
}
