// Stand-in for org.webrtc.VideoCapturerAndroid (custom WebRTC build, not served): holds the chosen camera name
// and switches between the device's cameras; it captures no frames.
package org.webrtc;

public class VideoCapturerAndroid {

	public interface CameraEventsHandler {
	}

	public interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean isFrontCamera);

		void onCameraSwitchError(String errorDescription);
	}

	private int index;

	private VideoCapturerAndroid(int index) {
		this.index = index;
	}

	/** null when no camera has this name (or there is no camera at all). */
	public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
		for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
			String deviceName = CameraEnumerationAndroid.getDeviceName(i);
			if (deviceName != null && (name == null || name.isEmpty() || deviceName.equals(name))) {
				return new VideoCapturerAndroid(i);
			}
		}
		return null;
	}

	/** Moves to the next camera; false when there is only one. */
	public boolean switchCamera(CameraSwitchHandler handler) {
		int count = CameraEnumerationAndroid.getDeviceCount();
		if (count < 2) {
			if (handler != null) {
				handler.onCameraSwitchError("No camera to switch to.");
			}
			return false;
		}
		index = (index + 1) % count;
		if (handler != null) {
			String name = CameraEnumerationAndroid.getDeviceName(index);
			handler.onCameraSwitchDone(name != null && name.contains("front"));
		}
		return true;
	}
}
