// Stand-in for org.webrtc.SessionDescriptionParser (custom WebRTC build, not served): parses an SDP text into
// its session lines and media sections (MediaSdp), reads the origin and connection, and writes the SDP back
// after the filters collected by FilterBuilder are applied. Written for this project from its callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class SessionDescriptionParser {

	final String original;
	final List<String> sessionLines = new ArrayList<String>();
	final List<MediaSdp> mediaSections = new ArrayList<MediaSdp>();
	private SessionDescription.Type type = SessionDescription.Type.OFFER;
	private int callId = -1;
	private FilterBuilder filterBuilder;

	private SessionDescriptionParser(String sdp) {
		original = sdp;
		MediaSdp current = null;
		for (String raw : sdp.split("\r?\n")) {
			String line = raw.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("m=")) {
				current = new MediaSdp(this, line);
				mediaSections.add(current);
			} else if (current != null) {
				current.lines.add(line);
			} else {
				sessionLines.add(line);
			}
		}
	}

	public static SessionDescriptionParser parseSdp(String sdp) {
		return new SessionDescriptionParser(sdp == null ? "" : sdp);
	}

	public SessionDescription.Type getType() {
		return type;
	}

	public void setType(SessionDescription.Type type) {
		this.type = type;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	/** The session id of the o= line ("o=user id version IN IP4 addr"). */
	public String getOriginId() {
		String[] origin = origin();
		return origin.length > 1 ? origin[1] : "";
	}

	/** The session version of the o= line; -1 when it has none. */
	public long getOriginVersion() {
		String[] origin = origin();
		try {
			return origin.length > 2 ? Long.parseLong(origin[2]) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private String[] origin() {
		for (String line : sessionLines) {
			if (line.startsWith("o=")) {
				return line.substring(2).trim().split("\\s+");
			}
		}
		return new String[0];
	}

	/** The address of the session c= line, else of the first media section that has one. */
	public String getConnection() {
		for (String line : sessionLines) {
			if (line.startsWith("c=")) {
				String[] p = line.substring(2).trim().split("\\s+");
				return p.length > 2 ? p[2] : null;
			}
		}
		for (MediaSdp m : mediaSections) {
			if (m.getConnection() != null) {
				return m.getConnection();
			}
		}
		return null;
	}

	public MediaSdp getAudioSdp() {
		return section("audio");
	}

	public MediaSdp getVideoSdp() {
		return section("video");
	}

	private MediaSdp section(String media) {
		for (MediaSdp m : mediaSections) {
			if (m.media.equals(media)) {
				return m;
			}
		}
		return null;
	}

	/** The SDP as it was parsed. */
	public SessionDescription getDescription() {
		return new SessionDescription(type, original);
	}

	/** The SDP written from the current sections, with the built filters and changed ports. */
	public SessionDescription getModifiedDescription() {
		return new SessionDescription(type, toSdp());
	}

	String toSdp() {
		StringBuilder sb = new StringBuilder();
		for (String line : sessionLines) {
			sb.append(line).append("\r\n");
		}
		for (MediaSdp m : mediaSections) {
			m.render(sb);
		}
		return sb.toString();
	}

	public FilterBuilder getFilterBuilder() {
		if (filterBuilder == null) {
			filterBuilder = new FilterBuilder();
		}
		return filterBuilder;
	}

	/** Collects changes for the session and its audio and video sections; build() applies them all. */
	public class FilterBuilder {
		private final List<String> filterOut = new ArrayList<String>();
		private final List<String> appended = new ArrayList<String>();

		public MediaSdp.FilterBuilder getAudioFilter() {
			MediaSdp audio = getAudioSdp();
			return audio == null ? null : audio.getFilterBuilder();
		}

		public MediaSdp.FilterBuilder getVideoFilter() {
			MediaSdp video = getVideoSdp();
			return video == null ? null : video.getFilterBuilder();
		}

		/** Drops the attribute from the session and from every media section. */
		public void addFilterOutAttr(String attr) {
			filterOut.add(attr);
		}

		/** Adds a session-level line (before the first m= line). */
		public void append(String line) {
			appended.add(line);
		}

		public void build() {
			for (String attr : filterOut) {
				MediaSdp.removeAttr(sessionLines, attr);
			}
			sessionLines.addAll(appended);
			for (MediaSdp m : mediaSections) {
				m.getFilterBuilder().apply(filterOut);
			}
			filterOut.clear();
			appended.clear();
		}
	}
}
