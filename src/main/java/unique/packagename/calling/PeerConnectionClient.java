/*
 * Keeps one process-wide manager of up to two WebRTC peer connections for SIP calls:
 * peerConnection is the active call and peerSecondConnection a parked one, and
 * switchPeerConnection swaps them. Most work is queued on a LooperExecutor, and named signals (ICE
 * gathering state, LOCAL_HOLD, CALL_DISCONNECT) raised with triggerState release runnables parked
 * with executeOnSignal, which orders steps such as hold, swap and resume. The expected order is
 * createPeerConnectionFactory, then createPeerConnection, then setRemoteDescription, offers and
 * answers, with PCObserver and SDPObserver feeding results back. The isError latch set by
 * reportError stops most later operations until the next factory creation. mCalls tracks the SIP
 * calls by id for state queries.
 */
package unique.packagename.calling;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import com.jalvatra.sip.ISipCall;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaSdp.Field;
import org.webrtc.MediaSdp.MediaState;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.CallState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.RTCConfiguration;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.LooperExecutor;

public class PeerConnectionClient {

	/**
	 * Eagerly created; the private constructor starts the executor, so every caller shares one
	 * executor and one set of connections.
	 */
	private final static PeerConnectionClient instance = new PeerConnectionClient();
	private static final String TAG = "PCRTCClient";
	public static final String VIDEO_TRACK_ID = "ARDAMSv0";
	public static final String AUDIO_TRACK_ID = "ARDAMSa0";

	PeerConnectionFactory.Options options = null;
	private PeerConnectionFactory factory;
	PeerConnection peerConnection;
	/**
	 * Holds a second call while peerConnection is active; switchPeerConnection and moveSession
	 * move it into the active slot.
	 */
	PeerConnection peerSecondConnection;
	final LooperExecutor executor;
	PeerConnectionClient$PeerConnectionParameters pcParameters;
	private VideoRenderer.Callbacks localRender;
	VideoRenderer.Callbacks remoteRender;
	private MediaConstraints pcConstraints;
	VideoSource videoSource;
	VideoTrack localVideoTrack;
	private AudioTrack localAudioTrack;
	/**
	 * Guards stopVideoSource and startVideoSource so each runs only once per state change.
	 */
	boolean videoSourceStopped;
	private VideoCapturerAndroid videoCapturer;
	/**
	 * Set when an answer declines video with port 0; initEnableVideo clears it after renegotiating
	 * with an ICE restart.
	 */
	boolean mRejectedVideoState = false;
	PeerConnectionEvents events;
	/**
	 * Latched inside the reportError runnable and reset only when the factory is created again.
	 */
	boolean isError;
	/**
	 * Last ICE gathering state reported by PCObserver; SDPObserver reads it to decide whether to
	 * wait for the COMPLETE signal.
	 */
	IceGatheringState iceGatheringState;
	private int numberOfCameras;
	/**
	 * Saved by createPeerConnectionInternal so registerRemoteSdp can build a replacement
	 * connection with the same configuration.
	 */
	private RTCConfiguration mRtcConfig;
	/**
	 * The calls that have a peer connection here, by call id.
	 */
	private final Map<Integer, ISipCall> mCalls = Collections.synchronizedMap(new LinkedHashMap<Integer, ISipCall>());

	private static final int HD_VIDEO_WIDTH = 1280;
	private static final int HD_VIDEO_HEIGHT = 720;
	private static final int MAX_VIDEO_WIDTH = 640;
	private static final int MAX_VIDEO_HEIGHT = 640;
	private static final int MAX_VIDEO_FPS = 15;

	private static final String VIDEO_CODEC_VP8 = "vp8";
	private static final String VIDEO_CODEC_H264 = "h264";
	private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
	private static final String AUDIO_CODEC_OPUS = "opus";
	private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

	private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";

	private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";

	private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
	private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
	private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

	private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
	private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
	private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
	private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
	private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
	private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";

	private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
	
	private static final String ICE_RESTART_CONSTRAINT = "IceRestart";

	static final String ACTION_DISCONNECT = "CALL_DISCONNECT";

	public static PeerConnectionClient getInstance() {
		return instance;
	}

	private PeerConnectionClient() {
		executor = new LooperExecutor();
		// Started here so that calls queued before any connection exists still run.
		executor.requestStart();
	}

	public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
		this.options = options;
	}

	/**
	 * Resets per-session state and builds the factory on the executor, after any pending close.
	 * createPeerConnectionInternal returns silently while factory is still null.
	 */
	public void createPeerConnectionFactory(final Context context, final PeerConnectionEvents events) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				PeerConnectionClient.this.events = events;
				factory = null;
				peerConnection = null;
				videoSourceStopped = false;
				isError = false;
				videoCapturer = null;
				localVideoTrack = null;
				// Settings are re-read on every factory creation, so setting changes take effect
				// for the next session only.
				pcParameters = new PeerConnectionClient$PeerConnectionParameters(PeerConnectionClient.this);
				createPeerConnectionFactoryInternal(context);
			}
		});
	}

	public void createPeerConnection(final EGLContext renderEGLContext,
			final VideoRenderer.Callbacks localRender,
			final VideoRenderer.Callbacks remoteRender, final int callType,
			final boolean videoRequested, final List<PeerConnection.IceServer> iceServers) {

		// Renderers are stored on the caller's thread before the runnable is queued; remoteRender
		// is read later by PCObserver.onAddStream and localRender by createVideoTrack.
		this.localRender = localRender;
		this.remoteRender = remoteRender;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// pcConstraints must exist before the connection is created, since it is logged
				// and passed to the factory there and reused by registerRemoteSdp and the second
				// connection.
				createMediaConstraintsInternal();
				createPeerConnectionInternal(renderEGLContext, callType, videoRequested, iceServers);
			}
		});
	}

	public void close() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal();
			}
		});
	}
	
	public void close(final int callId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal(callId);
			}
		});
	}
	
	public void close(final int callId, long delay) {
		// Closes the call after the given delay instead of at once.
		executor.execute(delay, new Runnable() {
			@Override
			public void run() {
				closeInternal(callId);
			}
		});
	}	

	final void createPeerConnectionFactoryInternal(final Context context) {

		isError = false;

		String fieldTrials = null;

		PeerConnectionFactory.initializeFieldTrials(fieldTrials);
		// A failed global initialization is reported to events, but the factory is still created
		// below and isError is not set.
		if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true)) {
			events.onPeerConnectionError("Failed to initializeAndroidGlobals");
		}
		factory = new PeerConnectionFactory();
		if (options != null) {
			Log.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
			factory.setOptions(options);
		}
	}

	/**
	 * Audio reception always follows media; video reception follows media only when video is true
	 * and is false otherwise. For example (false, true) for a hold offer asks to receive neither
	 * audio nor video, and (true, false) asks for audio only.
	 */
	final MediaConstraints createSdpConstraints(boolean media, boolean video) {

		MediaConstraints sdpConstraints = new MediaConstraints();
		sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveAudio", Boolean.toString(media)));
		if (video) {
			sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					"OfferToReceiveVideo", Boolean.toString(media)));
		} else {
			sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
					"OfferToReceiveVideo", Boolean.toString(false)));
		}

		return sdpConstraints;
	}

	final void createMediaConstraintsInternal() {

		pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair(
				DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
	}

	final void createPeerConnectionInternal(EGLContext renderEGLContext, int callType, boolean isVideo,
			List<IceServer> iceServers) {

		// Without a factory, or after an error, nothing is created and only a log line records it.
		if (factory == null || isError) {
			Log.e(TAG, "Peerconnection factory is not created");
			return;
		}
		PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(
				iceServers);

		rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
		mRtcConfig = rtcConfig;
		Log.d(TAG, "PCConstraints: " + pcConstraints.toString());

		Log.d(TAG, "EGLContext: " + renderEGLContext);
		factory.setVideoHwAccelerationOptions(renderEGLContext);

		// callType 0 answers, 1 offers, 2 is a push call; any other value keeps SENDING_OFFER.
		CallState state = CallState.SENDING_OFFER;
		switch (callType) {
		case 0:
			state = CallState.SENDING_ANSWER;
			break;
		case 1:
			state = CallState.SENDING_OFFER;
			break;
		case 2:
			state = CallState.PUSH;
			break;
		}

		// The first connection gets a new local stream with video only for outgoing or push video
		// calls, plus a new audio track and a DTMF sender. When a connection already exists, a
		// second one is built instead, and an outgoing call (type 1) is swapped into the active
		// slot.
		if (peerConnection == null) {
			peerConnection = factory.createPeerConnection(rtcConfig,
					pcConstraints, new PeerConnectionClient$PCObserver(this), state,
					new PeerConnectionClient$SDPObserver(this));

			MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS");
			if (isVideo && (callType == 1 || callType == 2)) {
				mediaStream.addTrack(initVideo());
			}

			localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory
					.createAudioSource(new MediaConstraints()));
			mediaStream.addTrack(localAudioTrack);

			peerConnection.addStream(mediaStream);
			peerConnection.createDtmfSender(mediaStream.getAudioTrack());
		} else {
			createSecondPeerConnectionInternal(state, rtcConfig, isVideo, callType);
			if (callType == 1) {
				switchPeerConnection();
			}
		}
	}

	final VideoTrack initVideo() {
		String frontCameraDeviceName;
		AndroidSettings androidSettings = VippieApplication.getSettings();
		
		// The camera count is refreshed on every call because switchCameraInternal checks it.
		numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
		
		// An already open capturer, or no camera at all, returns the current track, which is null
		// if no track was created yet.
		if (videoCapturer != null || !(numberOfCameras > 0)) {
			return localVideoTrack;
		}
		
		String defaultDeviceName = CameraEnumerationAndroid.getDeviceName(0);
		frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
		
		final String deviceToOpen;
		// The front camera is used only when there are at least two cameras, one faces front and
		// the video camera setting is 2; otherwise device 0 is opened.
		if (numberOfCameras > 1 && frontCameraDeviceName != null &&
				androidSettings.getVideoCamera() == 2) {
			deviceToOpen = frontCameraDeviceName;
		} else {
			deviceToOpen = defaultDeviceName;
		}
		
		videoCapturer = VideoCapturerAndroid.create(deviceToOpen, null);
		
		// A failed open reports an error and returns the current track, possibly null; an existing
		// track is reused rather than rebuilt.
		if (videoCapturer == null) {
			reportError("Failed to open camera");
		} else if (localVideoTrack == null) {
			localVideoTrack = createVideoTrack(videoCapturer);
		}
		
		return localVideoTrack;
		
	}

	/**
	 * Stops stats polling first, then disposes both connections, the video source and the factory,
	 * and forgets the factory options and all tracked calls; events must already be set, as it is
	 * called unconditionally.
	 */
	final void closeInternal() {

		enableStatsEvents(false);

		if (peerConnection != null) {
			peerConnection.dispose();
			peerConnection = null;
		}
		if (peerSecondConnection != null) {
			peerSecondConnection.dispose();
			peerSecondConnection = null;
		}
		if (videoSource != null) {
			videoSource.dispose();
			videoSource = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
		options = null;
		mCalls.clear();

		events.onPeerConnectionClosed();
	}
	
	/**
	 * Removes the connection's first stream before disposing it, then reports the call as ended.
	 */
	private void disposePeerConnection(PeerConnection peerConnection, int callId) {
		
		if (peerConnection.hasAnyStreams()) {
			peerConnection.removeStream(peerConnection.getFirstStream());
		}
		peerConnection.dispose();
		events.endCall(callId);
	}

	/**
	 * A connection that has no call id yet (-1) takes this id first, so closing a call id can
	 * dispose a connection that was never numbered.
	 */
	final void closeInternal(int callId) {

		assignCallId(callId);

		if (peerConnection != null) {
			if (peerConnection.getCallId() == callId) {
				// With no second connection this returns early after noActivePeerConnections, so
				// CALL_DISCONNECT is not raised on this path. With a second connection the active
				// slot is left null, a state that switchCall and moveSession later resolve.
				if (peerSecondConnection == null) {
					peerConnection.dispose();
					peerConnection = null;
					events.endCall(callId);
					events.noActivePeerConnections();
					return;
				} else {
					disposePeerConnection(peerConnection, callId);				
					peerConnection = null;
				}
			}
		}
		
		if (peerSecondConnection != null) {
			if (peerSecondConnection.getCallId() == callId) {
				disposePeerConnection(peerSecondConnection, callId);				
				peerSecondConnection = null;
			}
		}		
		
		if (!isActivePeerConnections()) {
			events.noActivePeerConnections();
		}
		
		// Raised after disposal so runnables waiting on CALL_DISCONNECT see the connections
		// already removed.
		executor.triggerState(ACTION_DISCONNECT);
	}

	public boolean isActivePeerConnections() {
		return peerConnection != null || peerSecondConnection != null;
	}

	/**
	 * Stats are requested for the active connection only; reports go straight to events from the
	 * stats callback.
	 */
	final void getStats() {

		if (peerConnection == null || isError) {
			return;
		}
		boolean success = peerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(final StatsReport[] reports) {
				events.onPeerConnectionStatsReady(reports);
			}
		}, null);
		if (!success) {
			Log.e(TAG, "getStats() returns false!");
		}
	}

	boolean isInMultiCall() {
		return peerConnection != null && peerSecondConnection != null;
	}

	public void enableStatsEvents(boolean enable) {

		// A period of 0 schedules the first poll at once; each GetStats run then reschedules
		// itself with 1000 ms.
		int statsPeriodMs = 0;

		if (enable) {
			executor.execute(PeerConnectionClient$GetStats.class.getSimpleName(), statsPeriodMs,
					new PeerConnectionClient$GetStats(this));
		} else {
			executor.clearQueue(PeerConnectionClient$GetStats.class.getSimpleName());
		}
	}

	public void createOffer() {
		createOffer(true);
	}

	private void createOffer(boolean mediaOn) {
		createOffer(mediaOn, false);
	}
	
	private void createOffer(final boolean mediaOn, final boolean restartIce) {

		executor.execute(new Runnable() {
			@Override
			public void run() {

				if (peerConnection == null || isError) {
					return;
				}
				
				Log.d(TAG, "PC Create OFFER with media enabled:" + mediaOn + " restartIce:" + restartIce);

				// Video is offered only when the active connection already has a video track.
				MediaConstraints sdpMediaConstraints = createSdpConstraints(mediaOn,
						peerConnection.hasVideoTrack());
				
				if (restartIce) {
					sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
							ICE_RESTART_CONSTRAINT, "true"));
				}
				
				peerConnection.createOffer(sdpMediaConstraints);
			}
		});
	}

	/**
	 * Not queued itself; onCallAccept calls it from the executor. It first aligns the local stream
	 * with the requested media, adding a track from initVideo or removing the local one, then
	 * answers only with a remote offer; a push call is handed to events instead, and any other
	 * state is just logged.
	 */
	final void createAnswer(final int callId, final boolean isVideo) {

		if (peerConnection == null || isError) {
			return;
		}

		PeerConnection pc = getPeerConnection(callId);
		SignalingState currentState = pc.signalingState();
		
		MediaStream mediaStream = pc.getFirstStream();
		
		if (isVideo) {
			if (!mediaStream.hasVideoTrack()) {
				mediaStream.addTrack(initVideo());
			}
		} else {
			if (mediaStream.hasVideoTrack()) {
				mediaStream.removeTrack(localVideoTrack);
			}
		}
		
		if (SignalingState.HAVE_REMOTE_OFFER.equals(currentState)) {
			pc.createAnswer(createSdpConstraints(true, isVideo));
		} else if (pc.getCallState() == CallState.PUSH){
			events.acceptPushCall(callId, isVideo);
		} else {
			Log.w(TAG, "cannot answer without remote offer. Current state:" + currentState);
		}
	}

	public void setRemoteDescription(final int callId, final SessionDescriptionParser parser,
			final boolean executeAnswer) {

		executor.execute(new Runnable() {
			@Override
			public void run() {

				PeerConnection pc = getPeerConnection(callId);
				if (pc == null) {
					return;
				}
				// A changed media session disposes this connection and hands the SDP to events, so
				// nothing else here is applied to it.
				if (isNewSdpSession(callId, pc, parser)) {
					return;
				}

				SessionDescriptionParser.FilterBuilder filterBuilder = parser.getFilterBuilder();
				SessionDescription sdp = parser.getDescription();
				// Plain RTP/AVP transports are rewritten: to RTP/AVPF in offers and to
				// UDP/TLS/RTP/SAVPF in answers.
				if (SessionDescription.Type.OFFER.equals(sdp.type)) {
					if (filterBuilder.getAudioFilter() != null) {
						filterBuilder.getAudioFilter().replace(Field.TRANSPORT, "RTP/AVP",
								"RTP/AVPF");
					}
					if (filterBuilder.getVideoFilter() != null) {
						filterBuilder.getVideoFilter().replace(Field.TRANSPORT, "RTP/AVP",
								"RTP/AVPF");
					}
				} else {
					if (filterBuilder.getAudioFilter() != null) {
						filterBuilder.getAudioFilter().replace(Field.TRANSPORT, "RTP/AVP",
								"UDP/TLS/RTP/SAVPF");
					}
					if (filterBuilder.getVideoFilter() != null) {
						filterBuilder.getVideoFilter().replace(Field.TRANSPORT, "RTP/AVP",
								"UDP/TLS/RTP/SAVPF");
					}
				}

				if (filterBuilder.getAudioFilter() != null) {
					// Ensures the opus rtpmap reads opus/48000/2 in the audio section.
					filterBuilder.getAudioFilter().addOrModifyCodecParam(Field.RTPMAP, "opus",
							"opus/48000/2");
				}

				/**
				 * If SDP doesn't contain ICE candidates add basic info to it
				 */
				if (!sdp.description.contains("a=candidate")) {
					// An SDP without candidates gets a session line chosen by the forced TURN
					// setting, plus fixed ICE credentials and host candidates per media section
					// from appendFakeIce.
					if (VippieApplication.getSettings().isTurnForced()) {
						filterBuilder.append("a=ice-relay");
					} else {
						filterBuilder.append("a=ice-fake");
					}

					if (filterBuilder.getAudioFilter() != null) {
						appendFakeIce("audio", filterBuilder.getAudioFilter(), parser
								.getAudioSdp().getPort(), parser.getConnection());
					}
					if (filterBuilder.getVideoFilter() != null) {
						appendFakeIce("video", filterBuilder.getVideoFilter(), parser
								.getVideoSdp().getPort(), parser.getConnection());
					}
				}
				// Records whether the peer sent a fingerprint; SDPObserver strips fingerprints
				// from our next offer while the noFingerprint parameter is present.
				if (sdp.description.contains("a=fingerprint")) {
					pc.removeParameter("noFingerprint");
				} else {
					pc.putParameter("noFingerprint", null);
				}				

				if (filterBuilder.getAudioFilter() != null) {
					// The audio setting is in kbit/s and multiplied by 1000, e.g. 32 becomes
					// maxaveragebitrate=32000 on the opus format line.
					if (pcParameters.audioBitrate > 0) {
						filterBuilder.getAudioFilter().addOrModifyCodecParam(Field.FMTP,
								AUDIO_CODEC_OPUS, AUDIO_CODEC_PARAM_BITRATE + "="
										+ (pcParameters.audioBitrate * 1000));
					}
				}
				if (filterBuilder.getVideoFilter() != null) {
					// A positive video bitrate sets the start bitrate for both VP8 and H.264; with
					// no bitrate and no VP8 hardware encoder, VP8 starts at 256.
					if (pcParameters.videoBitrate > 0) {
						filterBuilder.getVideoFilter().addOrModifyCodecParam(Field.FMTP,
								VIDEO_CODEC_VP8, VIDEO_CODEC_PARAM_START_BITRATE + "="
										+ pcParameters.videoBitrate);
						filterBuilder.getVideoFilter().addOrModifyCodecParam(Field.FMTP,
								VIDEO_CODEC_H264, VIDEO_CODEC_PARAM_START_BITRATE + "="
										+ pcParameters.videoBitrate);
					} else if (!pcParameters.isVp8HwSupported) {
						filterBuilder.getVideoFilter().addOrModifyCodecParam(
								Field.FMTP,
								VIDEO_CODEC_VP8,
								VIDEO_CODEC_PARAM_START_BITRATE
										+ "=256");
					}
				}
				// build applies the queued filters; getModifiedDescription then yields the
				// rewritten SDP that is set below.
				filterBuilder.build();

				//Modify SDP by appending filtered session
				sdp = parser.getModifiedDescription();

				Log.d(TAG, "Set remote SDP " + sdp.type + " [callId:" + callId + "]");
				pc.setRemoteDescription(sdp);

				// The answer includes video only when the remote video direction is sendrecv or
				// sendonly; recvonly, inactive or no video section answer audio only.
				if (executeAnswer && SessionDescription.Type.OFFER.equals(parser.getType())) {
					boolean isVideo = false;
					if (parser.getVideoSdp() != null) {
						MediaState mediaState = parser.getVideoSdp().getMediaState();
						switch (mediaState) {
						case SENDRECV:
						case SENDONLY:
							isVideo = true;
						}
					}
					pc.createAnswer(createSdpConstraints(true, isVideo));
				}

				// An answer to our own offer with video port 0 marks video as rejected, disables
				// the local track and tells events; any other video port reports acceptance.
				if (SessionDescription.Type.ANSWER.equals(parser.getType())
						&& CallState.SENDING_OFFER.equals(pc.getCallState())) {
					if (parser.getVideoSdp() != null) {
						if (parser.getVideoSdp().getPort() == 0) {
							mRejectedVideoState = true;
							localVideoTrack.setEnabled(false);
							events.onRemoteVideoAnswer(callId, false);
						} else {
							events.onRemoteVideoAnswer(callId, true);
						}
					}
				}
			}
		});
	}

	/**
	 * Adds fixed ICE credentials for the audio or video section and two host candidates at the
	 * SDP's connection address: RTP on the media port and RTCP on the next one, e.g. ports 4000
	 * and 4001.
	 */
	final void appendFakeIce(String media, MediaSdp.FilterBuilder filterBuilder, int port,
			String connection) {

		if ("audio".equals(media)) {
			filterBuilder.append("a=ice-ufrag:71hefSG23SxcFfJ2");
			filterBuilder.append("a=ice-pwd:aHy8+GCN7g8ZGUdvNylp991h");
		} else {
			filterBuilder.append("a=ice-ufrag:4zZ4zwgJneJPenyc");
			filterBuilder.append("a=ice-pwd:By34hpFeEJNLW6v//cNpLyWc");
		}
		filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rtp 1 udp 2130706431 %s %d typ host",
				connection, port));
		filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rctp 2 udp 2130706430 %s %d typ host",
				connection, port + 1));
	}

	/**
	 * -1 marks an unassigned connection; the active slot is preferred and at most one connection
	 * receives the id per call, so if both are unassigned only peerConnection gets it.
	 */
	final void assignCallId(int callId) {
		if (peerConnection != null && peerConnection.getCallId() == -1) {
			peerConnection.setCallId(callId);
		} else if (peerSecondConnection != null && peerSecondConnection.getCallId() == -1) {
			peerSecondConnection.setCallId(callId);
		}
	}

	/**
	 * Has the side effect of assigning the id to an unnumbered connection before matching; returns
	 * null when neither connection carries the id.
	 */
	final PeerConnection getPeerConnection(int callId) {
		assignCallId(callId);
		if (peerConnection != null && peerConnection.getCallId() == callId) {
			return peerConnection;
		} else if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
			return peerSecondConnection;
		}
		return null;
	}

	public void stopVideoSource() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (videoSource != null && !videoSourceStopped) {
					// The event uses the active connection's call id.
					events.onVideoStateChanged(peerConnection.getCallId(), false);
					videoSource.stop();
					videoSourceStopped = true;
				}
			}
		});
	}

	public void startVideoSource() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (videoSource != null && videoSourceStopped) {
					events.onVideoStateChanged(peerConnection.getCallId(), true);
					videoSource.restart();
					videoSourceStopped = false;
				}
			}
		});
	}

	/**
	 * Logs at once on the caller's thread, but notifies events and sets isError on the executor,
	 * so only the first error reaches events.
	 */
	final void reportError(final String errorMessage) {
		Log.e(TAG, "Peerconnection error: " + errorMessage);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					events.onPeerConnectionError(errorMessage);
					isError = true;
				}
			}
		});
	}

	private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {

		// Stores the new source in videoSource, which stop, restart and close use; the capture
		// constraints come from pcParameters.
		videoSource = factory.createVideoSource(capturer, pcParameters.getVideoConstraints());
		VideoTrack track = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
		track.setEnabled(true);
		track.addRenderer(new VideoRenderer(localRender));

		return track;
	}

	final void switchCameraInternal() {
		// Switching needs video on the active connection, at least two cameras, no error and an
		// open capturer.
		if ((!peerConnection.hasVideoTrack()) || (numberOfCameras < 2) || (isError)
				|| (videoCapturer == null)) {
			Log.e(TAG, "Failed to switch camera. Video: " + peerConnection.hasVideoTrack()
					+ ". Error : " + isError + ". Number of cameras: " + numberOfCameras);
			return;
		}
		videoCapturer.switchCamera(null);
	}

	public void switchCamera() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchCameraInternal();
			}
		});
	}

	/**
	 * True only when the active connection's first stream has a video track that is enabled.
	 */
	public boolean hasVideoActive() {

		if (peerConnection != null) {
			MediaStream mediaStream = peerConnection.getFirstStream();
			if (mediaStream != null) {
				if (mediaStream.hasVideoTrack()) {
					return mediaStream.getVideoTrack().enabled();
				}
			}
		}
		return false;
	}

	/**
	 * Runs on the caller's thread and marks the call LOCAL_HOLD in both directions, so
	 * onSetRemoteSuccess raises the LOCAL_HOLD signal after either renegotiation. Holding sends an
	 * offer that receives no media and holds the stream only after that signal; resuming releases
	 * the stream before offering media again.
	 */
	public void initCallHold(boolean hold) {
		if (peerConnection == null || isError) {
			return;
		}

		peerConnection.setCallState(CallState.LOCAL_HOLD);
		if (hold) {
			createOffer(false);
			executor.executeOnSignal(CallState.LOCAL_HOLD.name(), new Runnable() {
				@Override
				public void run() {
					peerConnection.holdStream(true);
				}
			});
		} else {
			peerConnection.holdStream(false);
			createOffer(true);
		}
	}

	public void initCallReConnect(boolean hold) {
		if (peerConnection == null || isError) {
			return;
		}

		// Renegotiates with an ICE restart, receiving media unless hold is requested.
		peerConnection.setCallState(CallState.SENDING_REINVITE);
		if (hold) {
			createOffer(false, true);
		} else {
			createOffer(true, true);
		}
	}

	private void createSecondPeerConnectionInternal(CallState state, RTCConfiguration rtcConfig, boolean isVideo, int callType) {
		
		// The second connection shares the first one's audio track, and any video track is added
		// disabled so the parked call sends no video.
		peerSecondConnection = factory.createPeerConnection(rtcConfig, pcConstraints,
				new PeerConnectionClient$PCObserver(this), state, new PeerConnectionClient$SDPObserver(this));

		MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS1");
		if (isVideo && (callType == 1 || callType == 2)) {
			VideoTrack localVideoTrack = initVideo();
			if (localVideoTrack != null) {
				localVideoTrack.setEnabled(false);
				mediaStream.addTrack(localVideoTrack);
			}
		}
		mediaStream.addTrack(localAudioTrack);

		peerSecondConnection.addStream(mediaStream);
	}

	final void switchPeerConnection() {		
		
		PeerConnection tmpPeerConnection;
		tmpPeerConnection = peerConnection;
		peerConnection = peerSecondConnection;
		peerSecondConnection = tmpPeerConnection;
	}

	/**
	 * With two calls, the active one is held and, once the LOCAL_HOLD signal fires, the
	 * connections swap and the other is resumed. With only the second slot filled, as after
	 * closing the active call, it is promoted and resumed at once.
	 */
	public void switchCall() {
		
		if (peerSecondConnection != null && peerConnection != null && !isError) {
			//We have two active calls. One of them has to be put on hold
			initCallHold(true);

			executor.executeOnSignal(CallState.LOCAL_HOLD.name(), new Runnable() {
				@Override
				public void run() {
					switchPeerConnection();
					initCallHold(false);
				}
			});
		} else if (peerConnection == null && !isError) {
			switchPeerConnection();
			initCallHold(false);
		}
	}

	public boolean setCallState(int callId, CallState state) {
		Log.d(TAG, "PC set state:" + state + " for callId:" + callId);
		// Returns false when no connection carries this call id.
		PeerConnection pc = getPeerConnection(callId);
		if (pc != null) {
			pc.setCallState(state);
			return true;
		}
		return false;
	}

	// Runs the runnable once the given signal state is triggered
	public void postExecutor(String signalState, Runnable runnable) {
		executor.executeOnSignal(signalState, runnable);
	}

	/**
	 * Accepting the active call answers it directly; accepting the parked call holds the active
	 * one, then on LOCAL_HOLD swaps the connections and answers. An unknown call id does nothing.
	 */
	public void onCallAccept(final int callId, final boolean isVideo) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnection == null) {
					return;
				} else if (peerConnection.getCallId() == callId) {
					createAnswer(callId, isVideo);
					return;
				}
				if (peerSecondConnection != null) {

					if (peerSecondConnection.getCallId() == callId) {
						initCallHold(true);
						executor.executeOnSignal(CallState.LOCAL_HOLD.name(), new Runnable() {
							@Override
							public void run() {
								switchPeerConnection();
								createAnswer(callId, isVideo);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Returns false until a remote description exists. Otherwise the audio fingerprints of the
	 * current and new remote SDP are compared, with a missing audio section counted as an empty
	 * string; any difference disposes the connection and hands the call to
	 * events.delegateToNewPeerConnection.
	 */
	final boolean isNewSdpSession(int callId, PeerConnection pc, SessionDescriptionParser parser) {

		SessionDescription remoteDescription = pc.getRemoteDescription();
		if (remoteDescription != null) {
			SessionDescriptionParser remoteSessionParser = SessionDescriptionParser
					.parseSdp(remoteDescription.description);

			String fp = "";
			MediaSdp audioSdp = remoteSessionParser.getAudioSdp();
			if (audioSdp != null) {
				fp = audioSdp.getFingerprint();
			}
			String compareFp = "";
			audioSdp = parser.getAudioSdp();
			if (audioSdp != null) {
				compareFp = audioSdp.getFingerprint();
			}
			if (!fp.equals(compareFp)) {
				if (pc.hasAnyStreams()) {
					pc.removeStream(pc.getFirstStream());
				}
				pc.dispose();
				events.delegateToNewPeerConnection(callId, parser);
				return true;
			}
		}
		return false;
	}

	public void moveSession(final int callId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The active reference is dropped without disposal, the second connection is
				// promoted, and it takes this call id if it has none.
				peerConnection = null;
				switchPeerConnection();
				assignCallId(callId);
			}
		});

	}

	public void sendDtmf(final String tones) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "SendDtmf tones:" + tones);
				peerConnection.sendDtmf(tones);
			}
		});
	}

	public int getActiveCallId() {

		// -1 means there is no active connection.
		return (peerConnection != null ? peerConnection.getCallId() : -1);
	}

	/**
	 * Enabling reuses an existing track, renegotiating with an ICE restart only if video had been
	 * rejected; without a track one is added and a new offer sent. Disabling only turns the track
	 * off, with no renegotiation.
	 */
	public int initEnableVideo(final boolean enabled) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnection == null || isError) {
					return;
				}

				MediaStream mediaStream = peerConnection.getFirstStream();
				if (enabled) {
					if (mediaStream.hasVideoTrack()) {
						if (!mRejectedVideoState) {
							localVideoTrack.setEnabled(true);
						} else {
							localVideoTrack.setEnabled(true);
							peerConnection.setCallState(CallState.SENDING_REINVITE);
							MediaConstraints sdpMediaConstraints = createSdpConstraints(true,
									true);
							sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
									ICE_RESTART_CONSTRAINT, "true"));
							peerConnection.createOffer(sdpMediaConstraints);
							mRejectedVideoState = false;
						}
					} else {
						mediaStream.addTrack(initVideo());
						peerConnection.setCallState(CallState.SENDING_REINVITE);
						peerConnection.createOffer(createSdpConstraints(true, true));
					}
				} else {
					if (mediaStream.hasVideoTrack()) {
						localVideoTrack.setEnabled(false);
					}
				}
			}
		});
		// Read on the caller's thread before the queued runnable may have run.
		PeerConnection pc = peerConnection;
		return (pc != null ? pc.getCallId() : -1);
	}

	public Map<Integer, ISipCall> getCalls() {
		return mCalls;
	}

	public int getCallsCount() {
		return mCalls.size();
	}

	/**
	 * The call of the active connection; null while that connection has no call id.
	 */
	public ISipCall getActiveCall() {
		// Looks up the key -1 when there is no active connection.
		return mCalls.get(getActiveCallId());
	}

	public boolean isHasActiveConnectionState() {
		// Iterating a synchronized map requires holding its lock, so concurrent puts cannot break
		// the loop.
		synchronized (mCalls) {
			for (ISipCall call : mCalls.values()) {
				if (call.isConfirmed()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isActiveCallOnRingingState() {
		ISipCall call = getActiveCall();
		return call != null && call.isRinging();
	}

	public void sendDTMF(String tones) {
		sendDtmf(tones);
	}

	public void onNewCallPeerConnectionCreated(int direction, ISipCall call) {
		if (call != null) {
			// Keyed by call id, so a second call with the same id replaces the first; null is
			// ignored.
			mCalls.put(call.getId(), call);
		}
	}

	/**
	 * The other party started a new media session (see isNewSdpSession): the disposed connection
	 * of the call is replaced by a new one, which takes the remote description and answers it.
	 */
	public void registerRemoteSdp(final int callId, final SessionDescriptionParser parser) {
		// The replacement is queued ahead of the setRemoteDescription runnable, so the remote SDP
		// is applied to the new connection and answered. The new connection keeps the old call
		// state and id but carries only the shared audio track, in a stream named after the call
		// id.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PeerConnection old = getPeerConnection(callId);
				if (old == null || factory == null || isError) {
					return;
				}
				PeerConnection pc = factory.createPeerConnection(mRtcConfig, pcConstraints,
						new PeerConnectionClient$PCObserver(PeerConnectionClient.this),
						old.getCallState(), new PeerConnectionClient$SDPObserver(PeerConnectionClient.this));
				pc.setCallId(callId);
				MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS" + callId);
				mediaStream.addTrack(localAudioTrack);
				pc.addStream(mediaStream);
				if (old == peerConnection) {
					peerConnection = pc;
				} else {
					peerSecondConnection = pc;
				}
			}
		});
		setRemoteDescription(callId, parser, true);
	}
}
