// Stand-in for org.webrtc.PeerConnection (custom WebRTC build, not served). It runs the offer/answer state
// machine (signaling states, checks of each set/create against the state, ICE gathering and connection events,
// remote streams from the remote description) and writes valid SDP offers and answers from its local streams and
// the constraints, with host candidates on 127.0.0.1 and a DTLS fingerprint. It carries no audio or video.
// The custom build's extras are kept: the SdpObserver bound at creation, call id, CallState, stream hold,
// DTMF (the tones handed to it to play are kept, as nothing plays them) and named parameters. Written for this
// project from its callers.
package org.webrtc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PeerConnection {

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	/** What the call is negotiating now (custom build). */
	public enum CallState {
		SENDING_OFFER, SENDING_ANSWER, PUSH, LOCAL_HOLD, SENDING_REINVITE, UPDATE, CLOSED
	}

	public enum KeyType {
		RSA, ECDSA
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		@Override
		public String toString() {
			return uri + "[" + username + ":" + password + "]";
		}
	}

	public static class RTCConfiguration {
		public List<IceServer> iceServers;
		public KeyType keyType = KeyType.ECDSA;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		void setPeerConnection(PeerConnection peerConnection);
	}

	private static final String HOST = "127.0.0.1";
	private static final String DTMF_TONES = "0123456789*#ABCDabcd,";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static int nextPort = 50000;

	/** Codecs this side offers and accepts: payload type, rtpmap, fmtp (or null). */
	private static final String[][] AUDIO_CODECS = { { "111", "opus/48000/2", "minptime=10;useinbandfec=1" },
			{ "9", "G722/8000", null }, { "0", "PCMU/8000", null }, { "8", "PCMA/8000", null },
			{ "126", "telephone-event/8000", null } };
	private static final String[][] VIDEO_CODECS = { { "100", "VP8/90000", null },
			{ "107", "H264/90000", "profile-level-id=42e01f;packetization-mode=1" } };

	/**
	 * The configuration is stored but never read, so its ICE servers give no STUN or TURN
	 * candidates and keyType does not shape the fingerprint, unlike WebRTC, which uses both.
	 */
	final RTCConfiguration config;
	final MediaConstraints constraints;
	private final Observer observer;
	private final SdpObserver sdpObserver;
	private CallState callState;
	private int callId = -1;
	private SignalingState signalingState = SignalingState.STABLE;
	private IceGatheringState iceGatheringState = IceGatheringState.NEW;
	private IceConnectionState iceConnectionState = IceConnectionState.NEW;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private final LinkedList<MediaStream> localStreams = new LinkedList<MediaStream>();
	private MediaStream remoteStream;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private AudioTrack dtmfTrack;
	private final StringBuilder dtmfTones = new StringBuilder();
	boolean held;
	private final long sessionId = Math.abs(RANDOM.nextLong() % 1000000000000000000L);
	private long sessionVersion = 1;
	private final String fingerprint = newFingerprint();
	private String iceUfrag = randomToken(16);
	private String icePwd = randomToken(24);
	private final long audioSsrc = RANDOM.nextInt() & 0xffffffffL;
	private final long videoSsrc = RANDOM.nextInt() & 0xffffffffL;
	private final int audioPort;
	private final int videoPort;

	PeerConnection(RTCConfiguration config, MediaConstraints constraints, Observer observer, CallState state,
			SdpObserver sdpObserver) {
		this.config = config;
		this.constraints = constraints;
		this.observer = observer;
		this.sdpObserver = sdpObserver;
		this.callState = state;
		// Ports are plain numbers handed out in steps of four (audio 50000, video 50002, the next
		// connection 50004) and no socket is opened, where WebRTC binds real sockets while
		// gathering.
		synchronized (PeerConnection.class) {
			audioPort = nextPort;
			videoPort = nextPort + 2;
			nextPort = nextPort >= 59990 ? 50000 : nextPort + 4;
		}
		observer.setPeerConnection(this);
		sdpObserver.setPeerConnection(this);
	}

	public synchronized int getCallId() {
		return callId;
	}

	public synchronized void setCallId(int callId) {
		this.callId = callId;
	}

	public synchronized CallState getCallState() {
		return callState;
	}

	public synchronized void setCallState(CallState callState) {
		this.callState = callState;
	}

	public synchronized SignalingState signalingState() {
		return signalingState;
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	/**
	 * Adding or removing a stream fires no onRenegotiationNeeded here, unlike WebRTC, which fires
	 * it after such a change.
	 */
	public synchronized boolean addStream(MediaStream stream) {
		if (localStreams.contains(stream)) {
			return false;
		}
		localStreams.add(stream);
		return true;
	}

	public synchronized void removeStream(MediaStream stream) {
		localStreams.remove(stream);
	}

	public synchronized MediaStream getFirstStream() {
		return localStreams.isEmpty() ? null : localStreams.getFirst();
	}

	public synchronized boolean hasAnyStreams() {
		return !localStreams.isEmpty();
	}

	public synchronized boolean hasVideoTrack() {
		return !localStreams.isEmpty() && localStreams.getFirst().hasVideoTrack();
	}

	/** Holding keeps the tracks but marks the local media as held until it is resumed. */
	public synchronized void holdStream(boolean hold) {
		held = hold;
	}

	public synchronized void createDtmfSender(AudioTrack track) {
		dtmfTrack = track;
	}

	/** Checks the tones as a DTMF sender does; false without a sender or with a tone it cannot play. */
	public synchronized boolean sendDtmf(String tones) {
		if (dtmfTrack == null || tones == null || signalingState == SignalingState.CLOSED) {
			return false;
		}
		for (char c : tones.toCharArray()) {
			if (DTMF_TONES.indexOf(c) < 0) {
				return false;
			}
		}
		dtmfTones.append(tones);
		return true;
	}

	/** The tones handed to the DTMF sender to play, in order. */
	public synchronized String dtmfTones() {
		return dtmfTones.toString();
	}

	public synchronized boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	public synchronized void putParameter(String name, String value) {
		parameters.put(name, value);
	}

	public synchronized void removeParameter(String name) {
		parameters.remove(name);
	}

	/**
	 * WebRTC reports later, on its own signaling thread. Here onCreateSuccess, onCreateFailure and
	 * every other observer callback run on the calling thread, with this object's lock held,
	 * before the method returns.
	 */
	public synchronized void createOffer(MediaConstraints sdpConstraints) {
		if (signalingState == SignalingState.CLOSED) {
			sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
			return;
		}
		if ("true".equals(sdpConstraints.get("IceRestart"))) {
			iceUfrag = randomToken(16);
			icePwd = randomToken(24);
			iceGatheringState = IceGatheringState.NEW;
		}
		boolean recvAudio = !"false".equals(sdpConstraints.get("OfferToReceiveAudio"));
		boolean recvVideo = "true".equals(sdpConstraints.get("OfferToReceiveVideo"));
		MediaStream stream = getFirstStream();
		boolean sendAudio = stream != null && stream.getAudioTrack() != null;
		boolean sendVideo = stream != null && stream.hasVideoTrack();
		StringBuilder sb = sessionHeader();
		if (sendAudio || recvAudio || hadSection("audio")) {
			appendSection(sb, "audio", audioPort, "UDP/TLS/RTP/SAVPF", AUDIO_CODECS, null, sendAudio, recvAudio,
					"actpass");
		}
		if (sendVideo || recvVideo || hadSection("video")) {
			int port = sendVideo || recvVideo ? videoPort : 0;
			appendSection(sb, "video", port, "UDP/TLS/RTP/SAVPF", VIDEO_CODECS, null, sendVideo, recvVideo,
					"actpass");
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sb.toString()));
	}

	/**
	 * Answers the remote offer section by section, in its order, with the codecs both sides have (the
	 * offer's payload types) and the direction both allow. Video is declined (port 0) when there is no
	 * local video track and the constraints do not ask to receive it.
	 */
	public synchronized void createAnswer(MediaConstraints sdpConstraints) {
		if (signalingState != SignalingState.HAVE_REMOTE_OFFER
				&& signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
			sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
			return;
		}
		boolean recvAudio = !"false".equals(sdpConstraints.get("OfferToReceiveAudio"));
		boolean recvVideo = "true".equals(sdpConstraints.get("OfferToReceiveVideo"));
		MediaStream stream = getFirstStream();
		SessionDescriptionParser offer = SessionDescriptionParser.parseSdp(remoteDescription.description);
		StringBuilder sb = sessionHeader();
		for (MediaSdp m : offer.mediaSections) {
			boolean audio = "audio".equals(m.getMedia());
			boolean video = "video".equals(m.getMedia());
			String[][] ours = audio ? AUDIO_CODECS : video ? VIDEO_CODECS : new String[0][];
			List<String> common = commonCodecs(m, ours);
			MediaSdp.MediaState remote = m.getMediaState();
			boolean remoteSends = remote == MediaSdp.MediaState.SENDRECV || remote == MediaSdp.MediaState.SENDONLY;
			boolean remoteRecvs = remote == MediaSdp.MediaState.SENDRECV || remote == MediaSdp.MediaState.RECVONLY;
			boolean haveTrack = stream != null
					&& (audio ? stream.getAudioTrack() != null : video && stream.hasVideoTrack());
			boolean send = haveTrack && remoteRecvs;
			boolean recv = remoteSends && (audio ? recvAudio : recvVideo || haveTrack);
			boolean rejected = m.getPort() == 0 || common.isEmpty() || (!audio && !video)
					|| (video && !haveTrack && !recvVideo);
			if (rejected) {
				sb.append("m=").append(m.getMedia()).append(" 0 ").append(m.proto);
				for (String pt : m.formats) {
					sb.append(' ').append(pt);
				}
				sb.append("\r\nc=IN IP4 0.0.0.0\r\na=inactive\r\n");
				continue;
			}
			String[][] answered = new String[common.size()][];
			for (int i = 0; i < common.size(); i++) {
				String pt = common.get(i);
				String map = m.rtpmap(pt);
				answered[i] = new String[] { pt, map != null ? map : codecFor(ours, pt)[1],
						MediaSdp.payloadAttr(m.lines, "fmtp", pt) };
			}
			appendSection(sb, m.getMedia(), audio ? audioPort : videoPort, m.proto, answered, m, send, recv,
					"active");
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sb.toString()));
	}

	public synchronized void setLocalDescription(SessionDescription sdp) {
		SignalingState next = nextState(sdp, true);
		if (next == null) {
			return;
		}
		localDescription = sdp;
		if (iceGatheringState != IceGatheringState.COMPLETE) {
			iceGatheringState = IceGatheringState.GATHERING;
			observer.onIceGatheringChange(IceGatheringState.GATHERING);
			// Candidates are read back from the description's own a=candidate lines, all in one
			// go, instead of being gathered from the network; sdpMid is the media type, where
			// WebRTC gives the section's a=mid value.
			SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp.description);
			for (int i = 0; i < parser.mediaSections.size(); i++) {
				MediaSdp m = parser.mediaSections.get(i);
				for (String line : m.lines) {
					if (line.startsWith("a=candidate:")) {
						observer.onIceCandidate(new IceCandidate(m.getMedia(), i, line.substring(2)));
					}
				}
			}
			iceGatheringState = IceGatheringState.COMPLETE;
			observer.onIceGatheringChange(IceGatheringState.COMPLETE);
		}
		changeSignaling(next);
		sdpObserver.onSetLocalSuccess();
		connectIfReady();
	}

	public synchronized void setRemoteDescription(SessionDescription sdp) {
		SignalingState next = nextState(sdp, false);
		if (next == null) {
			return;
		}
		remoteDescription = sdp;
		SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp.description);
		boolean newStream = remoteStream == null;
		// One remote stream is made and kept, with fixed track ids whatever msid lines say. A
		// section that stops sending only loses its tracks, with no onRemoveStream. WebRTC names
		// streams from the SDP and reports the ones removed.
		if (newStream) {
			remoteStream = new MediaStream("remote");
		}
		updateRemoteTracks(parser.getAudioSdp(), remoteStream.audioTracks, "audio");
		updateRemoteTracks(parser.getVideoSdp(), remoteStream.videoTracks, "video");
		changeSignaling(next);
		if (newStream) {
			observer.onAddStream(remoteStream);
		}
		sdpObserver.onSetRemoteSuccess();
		connectIfReady();
	}

	/** Reports one session report and one report per local track; false once closed. */
	public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
		if (signalingState == SignalingState.CLOSED) {
			return false;
		}
		double now = System.currentTimeMillis();
		List<StatsReport> reports = new ArrayList<StatsReport>();
		reports.add(new StatsReport("googLibjingleSession_" + sessionId, "googLibjingleSession", now,
				new StatsReport.Value[] { new StatsReport.Value("googInitiator",
						String.valueOf(callState == CallState.SENDING_OFFER)) }));
		MediaStream stream = getFirstStream();
		if (stream != null) {
			for (MediaStreamTrack t : tracksOf(stream)) {
				if (track != null && track != t) {
					continue;
				}
				long ssrc = t instanceof AudioTrack ? audioSsrc : videoSsrc;
				// Byte and packet counts are always 0, as nothing is sent; WebRTC reports the real
				// counters.
				reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, new StatsReport.Value[] {
						new StatsReport.Value("ssrc", String.valueOf(ssrc)),
						new StatsReport.Value("googTrackId", t.id()),
						new StatsReport.Value("bytesSent", "0"), new StatsReport.Value("packetsSent", "0") }));
			}
		}
		statsObserver.onComplete(reports.toArray(new StatsReport[reports.size()]));
		return true;
	}

	public synchronized void dispose() {
		if (signalingState == SignalingState.CLOSED) {
			return;
		}
		changeSignaling(SignalingState.CLOSED);
		iceConnectionState = IceConnectionState.CLOSED;
		observer.onIceConnectionChange(IceConnectionState.CLOSED);
		// The local streams are only dropped from the list; the WebRTC class also disposes each of
		// them.
		localStreams.clear();
		remoteStream = null;
	}

	/** The state a description leads to, or null after reporting a failure (closed, wrong state, not SDP). */
	private SignalingState nextState(SessionDescription sdp, boolean local) {
		String error = null;
		SignalingState next = null;
		if (signalingState == SignalingState.CLOSED) {
			error = "Called in wrong state: CLOSED";
		} else if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")
				|| !sdp.description.contains("\nm=")) {
			// The only parse check is a v=0 start and at least one line beginning m=; WebRTC
			// parses every line and rejects a malformed description.
			error = "Failed to parse SessionDescription.";
		} else if (sdp.type == SessionDescription.Type.OFFER) {
			SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
			if (signalingState == SignalingState.STABLE || signalingState == own) {
				next = own;
			}
		} else {
			SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
			SignalingState pranswered = local ? SignalingState.HAVE_LOCAL_PRANSWER
					: SignalingState.HAVE_REMOTE_PRANSWER;
			if (signalingState == offered || signalingState == pranswered) {
				next = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : pranswered;
			}
		}
		if (next == null && error == null) {
			error = "Called in wrong state: " + signalingState + " for " + (local ? "local " : "remote ")
					+ sdp.type.canonicalForm();
		}
		if (error != null) {
			sdpObserver.onSetFailure(error);
		}
		return next;
	}

	private void changeSignaling(SignalingState next) {
		signalingState = next;
		observer.onSignalingChange(next);
	}

	/** Once both descriptions are set and the remote one gives an address, ICE checks and connects. */
	private void connectIfReady() {
		if (localDescription == null || remoteDescription == null
				|| iceConnectionState == IceConnectionState.CONNECTED) {
			return;
		}
		String remote = remoteDescription.description;
		boolean reachable = remote.contains("a=candidate:");
		if (!reachable) {
			String connection = SessionDescriptionParser.parseSdp(remote).getConnection();
			reachable = connection != null && !"0.0.0.0".equals(connection);
		}
		if (iceConnectionState == IceConnectionState.NEW) {
			iceConnectionState = IceConnectionState.CHECKING;
			observer.onIceConnectionChange(IceConnectionState.CHECKING);
		}
		iceConnectionState = reachable ? IceConnectionState.CONNECTED : IceConnectionState.FAILED;
		observer.onIceConnectionChange(iceConnectionState);
	}

	private <T extends MediaStreamTrack> void updateRemoteTracks(MediaSdp m, List<T> tracks, String kind) {
		MediaSdp.MediaState state = m == null ? null : m.getMediaState();
		boolean sends = m != null && m.getPort() != 0
				&& (state == MediaSdp.MediaState.SENDRECV || state == MediaSdp.MediaState.SENDONLY);
		if (!sends) {
			tracks.clear();
		} else if (tracks.isEmpty()) {
			@SuppressWarnings("unchecked")
			T track = (T) ("audio".equals(kind) ? new AudioTrack("remote-a0") : new VideoTrack("remote-v0"));
			tracks.add(track);
		}
	}

	private boolean hadSection(String media) {
		for (SessionDescription d : new SessionDescription[] { localDescription, remoteDescription }) {
			if (d != null && d.description.contains("m=" + media + " ")) {
				return true;
			}
		}
		return false;
	}

	private StringBuilder sessionHeader() {
		sessionVersion++;
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=- ").append(sessionId).append(' ').append(sessionVersion).append(" IN IP4 ").append(HOST)
				.append("\r\n");
		sb.append("s=-\r\n");
		sb.append("t=0 0\r\n");
		sb.append("a=msid-semantic: WMS ARDAMS\r\n");
		return sb;
	}

	private void appendSection(StringBuilder sb, String media, int port, String proto, String[][] codecs,
			MediaSdp offer, boolean send, boolean recv, String setup) {
		sb.append("m=").append(media).append(' ').append(port).append(' ').append(proto);
		for (String[] c : codecs) {
			sb.append(' ').append(c[0]);
		}
		sb.append("\r\n");
		sb.append("c=IN IP4 ").append(port == 0 ? "0.0.0.0" : HOST).append("\r\n");
		if (port != 0) {
			sb.append("a=rtcp:").append(port + 1).append(" IN IP4 ").append(HOST).append("\r\n");
			sb.append(String.format(Locale.US, "a=candidate:1 1 udp 2122260223 %s %d typ host generation 0\r\n",
					HOST, port));
			sb.append(String.format(Locale.US, "a=candidate:1 2 udp 2122260222 %s %d typ host generation 0\r\n",
					HOST, port + 1));
		}
		sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
		sb.append("a=ice-pwd:").append(icePwd).append("\r\n");
		sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
		sb.append("a=setup:").append(setup).append("\r\n");
		String mid = offer != null ? MediaSdp.attr(offer.lines, "mid") : media;
		if (mid != null) {
			sb.append("a=mid:").append(mid).append("\r\n");
		}
		sb.append(send && recv ? "a=sendrecv" : send ? "a=sendonly" : recv ? "a=recvonly" : "a=inactive")
				.append("\r\n");
		sb.append("a=rtcp-mux\r\n");
		for (String[] c : codecs) {
			sb.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("\r\n");
			if (c[2] != null && !c[2].isEmpty()) {
				sb.append("a=fmtp:").append(c[0]).append(' ').append(c[2]).append("\r\n");
			}
			if ("video".equals(media)) {
				sb.append("a=rtcp-fb:").append(c[0]).append(" nack\r\n");
				sb.append("a=rtcp-fb:").append(c[0]).append(" nack pli\r\n");
				sb.append("a=rtcp-fb:").append(c[0]).append(" ccm fir\r\n");
			}
		}
		if (send) {
			MediaStream stream = getFirstStream();
			long ssrc = "audio".equals(media) ? audioSsrc : videoSsrc;
			String trackId = "audio".equals(media) ? stream.getAudioTrack().id() : stream.getVideoTrack().id();
			sb.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append("\r\n");
			sb.append("a=ssrc:").append(ssrc).append(" msid:").append(stream.label()).append(' ').append(trackId)
					.append("\r\n");
		}
	}

	/** The offer's payload types (in its order) whose codec this side has; auxiliary ones only with a codec. */
	private static List<String> commonCodecs(MediaSdp offer, String[][] ours) {
		List<String> common = new ArrayList<String>();
		boolean realCodec = false;
		for (Map.Entry<String, String> e : offer.codecNames().entrySet()) {
			for (String[] c : ours) {
				if (c[1].toLowerCase(Locale.US).startsWith(e.getValue() + "/")) {
					common.add(e.getKey());
					realCodec |= !MediaSdp.isAuxiliary(e.getValue());
					break;
				}
			}
		}
		if (!realCodec) {
			common.clear();
		}
		return common;
	}

	private static String[] codecFor(String[][] ours, String pt) {
		for (String[] c : ours) {
			if (c[0].equals(pt)) {
				return c;
			}
		}
		return new String[] { pt, "", null };
	}

	private static List<MediaStreamTrack> tracksOf(MediaStream stream) {
		List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
		tracks.addAll(stream.videoTracks);
		return tracks;
	}

	private static String randomToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** SHA-256 of a fresh random key, written as DTLS fingerprints are (AA:BB:...). */
	private static String newFingerprint() {
		// The fingerprint hashes random bytes rather than a certificate, so it matches no key that
		// a real DTLS handshake would present.
		byte[] key = new byte[64];
		RANDOM.nextBytes(key);
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(key);
		} catch (NoSuchAlgorithmException e) {
			digest = key;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", digest[i] & 0xff));
		}
		return sb.toString();
	}
}
