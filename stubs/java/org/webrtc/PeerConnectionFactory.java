// Stand-in for org.webrtc.PeerConnectionFactory (custom WebRTC build, not served): makes the peer connections,
// streams, sources and tracks of this stand-in package (no media engine behind them).
package org.webrtc;

import android.content.Context;
import android.opengl.EGLContext;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {

	public static class Options {
		public int networkIgnoreMask;
	}

	private static String fieldTrials;
	private static boolean initialized;

	private Options options;
	EGLContext eglContext;
	private final List<PeerConnection> connections = new ArrayList<PeerConnection>();
	private boolean disposed;

	public static void initializeFieldTrials(String trials) {
		fieldTrials = trials;
	}

	/** Needs a context, as the original does; audio and video have nothing to set up here. */
	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
			boolean initializeVideo, boolean videoHwAcceleration) {
		initialized = context instanceof Context;
		return initialized;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	public void setVideoHwAccelerationOptions(EGLContext renderEGLContext) {
		eglContext = renderEGLContext;
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
			MediaConstraints constraints, PeerConnection.Observer observer, PeerConnection.CallState callState,
			SdpObserver sdpObserver) {
		if (disposed) {
			return null;
		}
		PeerConnection pc = new PeerConnection(rtcConfig, constraints, observer, callState, sdpObserver);
		connections.add(pc);
		return pc;
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource(constraints);
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
		return new VideoSource(capturer, constraints);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	/** Closes what this factory made. */
	public void dispose() {
		for (PeerConnection pc : connections) {
			pc.dispose();
		}
		connections.clear();
		disposed = true;
	}
}
