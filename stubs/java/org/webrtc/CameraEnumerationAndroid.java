// Stand-in for org.webrtc.CameraEnumerationAndroid (custom WebRTC build, not served): names the device's
// cameras through android.hardware.Camera, as the original does.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {

	public static int getDeviceCount() {
		return Camera.getNumberOfCameras();
	}

	public static String getDeviceName(int index) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(index, info);
		} catch (Exception e) {
			return null;
		}
		String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
		return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
	}

	public static String getNameOfFrontFacingDevice() {
		for (int i = 0; i < getDeviceCount(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			try {
				Camera.getCameraInfo(i, info);
			} catch (Exception e) {
				continue;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return getDeviceName(i);
			}
		}
		return null;
	}
}
