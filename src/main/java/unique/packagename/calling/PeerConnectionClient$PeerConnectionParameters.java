/*
 * Snapshots the media settings once at construction and turns them into capture constraints for
 * the local video source. Bitrates come from settings unless low data usage is on, in which case
 * fixed small values replace them; setRemoteDescription later writes those bitrates into the
 * remote SDP. getVideoConstraints emits mandatory frame rate, width and height pairs whose minimum
 * and maximum are always equal, so each branch pins one exact value. Because the instance is built
 * when the factory is created, later settings changes only apply to the next session.
 */
package unique.packagename.calling;

import android.util.Log;

import com.jalvatra.settings.Settings;

import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

class PeerConnectionClient$PeerConnectionParameters {

	private static final String TAG = "PCRTCClient";
	private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
	private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
	private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
	private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
	private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
	private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";

	final PeerConnectionClient client;
	/**
	 * Read by the constructor from the hardware encoder query; decides the automatic frame rate
	 * and size below and whether setRemoteDescription forces a VP8 start bitrate.
	 */
	public boolean isVp8HwSupported;
	public Settings.VideoSize videoSize;
	public int videoFPS;
	public int videoBitrate;
	public int audioBitrate;
	public boolean isLowDataUsageEnabled;

	public PeerConnectionClient$PeerConnectionParameters(PeerConnectionClient cl) {

		client = cl;
		AndroidSettings settings = VippieApplication.getSettings();
		isVp8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
		isLowDataUsageEnabled = settings.isLowDataUsageEnabled();
		videoFPS = settings.getVideoFPS();
		videoSize = settings.getVideoSize();
		// Low data usage overrides the configured bitrates with 48 for video and 32 for audio;
		// setRemoteDescription sends the audio value times 1000 (32 becomes
		// maxaveragebitrate=32000) and the video value as the start bitrate unchanged.
		if (!isLowDataUsageEnabled) {				
			videoBitrate = settings.getVideoBPS();
			audioBitrate = settings.getAudioBPS();
		} else {
			videoBitrate = 48;
			audioBitrate = 32;				
		}
		// videoSize is dereferenced here, so a null size from settings throws during construction.
		Log.d(TAG, "PC parameters: audioB:" + audioBitrate + " videoB:" + videoBitrate + 
				" videoSize:" + videoSize.width + "x" + videoSize.height + " fps:" + videoFPS);
	}

	public MediaConstraints getVideoConstraints() {
		MediaConstraints mediaConstraints = new MediaConstraints();

		// Frame rate precedence: low data usage pins 10 fps; otherwise a configured videoFPS of 0
		// means automatic, giving 20 fps with VP8 hardware encoding and 15 without; any other
		// value, e.g. 24, is used as both minimum and maximum.
		if (isLowDataUsageEnabled) {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_FPS_CONSTRAINT, "10"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_FPS_CONSTRAINT, "10"));
		} else if (client.pcParameters.videoFPS == 0) {
			if (client.pcParameters.isVp8HwSupported) {
				mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
						MAX_VIDEO_FPS_CONSTRAINT, "20"));
				mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
						MIN_VIDEO_FPS_CONSTRAINT, "20"));
			} else {
				mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
						MAX_VIDEO_FPS_CONSTRAINT, "15"));
				mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
						MIN_VIDEO_FPS_CONSTRAINT, "15"));
			}
		} else {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(client.pcParameters.videoFPS)));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(client.pcParameters.videoFPS)));
		}

		// Size precedence: low data usage pins 320x240; otherwise a configured size is used only
		// when both width and height are non-zero (a size of 0x720 falls through); then 640x480
		// with VP8 hardware encoding, else 320x240.
		if (isLowDataUsageEnabled) {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
		} else if (client.pcParameters.videoSize.width != 0 && client.pcParameters.videoSize.height != 0) {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(client.pcParameters.videoSize.width)));

			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(client.pcParameters.videoSize.width)));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(client.pcParameters.videoSize.height)));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(client.pcParameters.videoSize.height)));
		} else if (client.pcParameters.isVp8HwSupported) {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_WIDTH_CONSTRAINT, "640"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_WIDTH_CONSTRAINT, "640"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_HEIGHT_CONSTRAINT, "480"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_HEIGHT_CONSTRAINT, "480"));
		} else {
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
			mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
		}

		return mediaConstraints;
	}
}
