// Stand-in for org.webrtc.MediaSdp (custom WebRTC build, not served): one media section (m= line and its
// attributes) of an SDP, with the filters the callers apply to it (transport swap, codec parameters, dropped
// attributes, codec order, appended lines). Written for this project from its callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaSdp {

	public enum Field {
		TRANSPORT, RTPMAP, FMTP
	}

	public enum MediaState {
		SENDRECV, SENDONLY, RECVONLY, INACTIVE
	}

	/** Codec names that only go with a real codec; they are kept when the codec order drops codecs. */
	private static final String[] AUXILIARY = { "telephone-event", "red", "ulpfec", "flexfec-03", "rtx", "cn" };

	/** Names of the static RTP payload types (RFC 3551) that an SDP may give without an rtpmap. */
	private static final Map<String, String> STATIC_PAYLOADS = new LinkedHashMap<String, String>();
	static {
		STATIC_PAYLOADS.put("0", "PCMU/8000");
		STATIC_PAYLOADS.put("3", "GSM/8000");
		STATIC_PAYLOADS.put("4", "G723/8000");
		STATIC_PAYLOADS.put("8", "PCMA/8000");
		STATIC_PAYLOADS.put("9", "G722/8000");
		STATIC_PAYLOADS.put("18", "G729/8000");
	}

	final SessionDescriptionParser session;
	final String media;
	private int port;
	private String portCount = "";
	String proto;
	final List<String> formats = new ArrayList<String>();
	final List<String> lines = new ArrayList<String>();
	private FilterBuilder filterBuilder;

	MediaSdp(SessionDescriptionParser session, String mLine) {
		this.session = session;
		String[] parts = mLine.substring(2).trim().split("\\s+");
		media = parts[0];
		String portPart = parts.length > 1 ? parts[1] : "0";
		int slash = portPart.indexOf('/');
		if (slash >= 0) {
			portCount = portPart.substring(slash);
			portPart = portPart.substring(0, slash);
		}
		try {
			port = Integer.parseInt(portPart);
		} catch (NumberFormatException e) {
			port = 0;
		}
		proto = parts.length > 2 ? parts[2] : "RTP/AVP";
		for (int i = 3; i < parts.length; i++) {
			formats.add(parts[i]);
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The direction attribute of this section, else of the session; sendrecv when neither gives one. */
	public MediaState getMediaState() {
		MediaState state = stateOf(lines);
		if (state == null) {
			state = stateOf(session.sessionLines);
		}
		return state == null ? MediaState.SENDRECV : state;
	}

	/** The a=fingerprint value of this section, else of the session; "" when there is none. */
	public String getFingerprint() {
		String fp = attr(lines, "fingerprint");
		if (fp == null) {
			fp = attr(session.sessionLines, "fingerprint");
		}
		return fp == null ? "" : fp;
	}

	String getMedia() {
		return media;
	}

	/** The c= address of this section, else null. */
	String getConnection() {
		for (String line : lines) {
			if (line.startsWith("c=")) {
				String[] p = line.substring(2).trim().split("\\s+");
				return p.length > 2 ? p[2] : null;
			}
		}
		return null;
	}

	/** Payload type to lower-case codec name (rtpmap encoding name, or the static type's name). */
	Map<String, String> codecNames() {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (String pt : formats) {
			String map = rtpmap(pt);
			if (map == null) {
				map = STATIC_PAYLOADS.get(pt);
			}
			if (map != null) {
				int slash = map.indexOf('/');
				names.put(pt, (slash < 0 ? map : map.substring(0, slash)).toLowerCase(Locale.US));
			}
		}
		return names;
	}

	/** The rtpmap value ("opus/48000/2") of a payload type, or null. */
	String rtpmap(String pt) {
		return payloadAttr(lines, "rtpmap", pt);
	}

	/** The value of "a=attr:pt value" (rtpmap, fmtp) for a payload type, or null. */
	static String payloadAttr(List<String> lines, String attr, String pt) {
		String prefix = "a=" + attr + ":" + pt + " ";
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return null;
	}

	FilterBuilder getFilterBuilder() {
		if (filterBuilder == null) {
			filterBuilder = new FilterBuilder();
		}
		return filterBuilder;
	}

	void render(StringBuilder sb) {
		sb.append("m=").append(media).append(' ').append(port).append(portCount).append(' ').append(proto);
		for (String f : formats) {
			sb.append(' ').append(f);
		}
		sb.append("\r\n");
		for (String line : lines) {
			sb.append(line).append("\r\n");
		}
	}

	static MediaState stateOf(List<String> lines) {
		for (String line : lines) {
			if (line.equals("a=sendrecv")) {
				return MediaState.SENDRECV;
			} else if (line.equals("a=sendonly")) {
				return MediaState.SENDONLY;
			} else if (line.equals("a=recvonly")) {
				return MediaState.RECVONLY;
			} else if (line.equals("a=inactive")) {
				return MediaState.INACTIVE;
			}
		}
		return null;
	}

	/** Value of "a=name:value", "" for a flag "a=name", else null. */
	static String attr(List<String> lines, String name) {
		for (String line : lines) {
			if (line.startsWith("a=" + name + ":")) {
				return line.substring(name.length() + 3).trim();
			}
			if (line.equals("a=" + name)) {
				return "";
			}
		}
		return null;
	}

	/** Removes every a=name and a=name:... line. */
	static void removeAttr(List<String> lines, String name) {
		for (int i = lines.size() - 1; i >= 0; i--) {
			String line = lines.get(i);
			if (line.equals("a=" + name) || line.startsWith("a=" + name + ":")) {
				lines.remove(i);
			}
		}
	}

	/** Changes collected on a media section; SessionDescriptionParser.FilterBuilder.build() applies them. */
	public class FilterBuilder {
		private final List<String[]> replacements = new ArrayList<String[]>();
		private final List<String[]> codecParams = new ArrayList<String[]>();
		private final List<String> filterOut = new ArrayList<String>();
		private final List<String> appended = new ArrayList<String>();
		private List<String> codecOrder;

		public void replace(Field field, String from, String to) {
			replacements.add(new String[] { field.name(), from, to });
		}

		/**
		 * RTPMAP sets the rtpmap value of each payload type of codec; FMTP adds the key=value parameter to
		 * its fmtp line, or changes the value when the key is there, writing the line if it is missing.
		 */
		public void addOrModifyCodecParam(Field field, String codec, String value) {
			codecParams.add(new String[] { field.name(), codec, value });
		}

		public void addFilterOutAttr(String attr) {
			filterOut.add(attr);
		}

		/**
		 * Puts the named codecs first, in this order, and drops the other codecs (not the auxiliary
		 * payloads such as telephone-event). An order that matches no codec here leaves the list as it is.
		 */
		public void setFilterCodecOrder(List<String> codecs) {
			codecOrder = new ArrayList<String>(codecs);
		}

		public void append(String line) {
			appended.add(line);
		}

		void apply(List<String> sessionFilterOut) {
			for (String[] r : replacements) {
				applyReplace(Field.valueOf(r[0]), r[1], r[2]);
			}
			for (String[] p : codecParams) {
				applyCodecParam(Field.valueOf(p[0]), p[1], p[2]);
			}
			for (String attr : sessionFilterOut) {
				removeAttr(lines, attr);
			}
			for (String attr : filterOut) {
				removeAttr(lines, attr);
			}
			if (codecOrder != null) {
				applyCodecOrder(codecOrder);
			}
			lines.addAll(appended);
			replacements.clear();
			codecParams.clear();
			filterOut.clear();
			appended.clear();
			codecOrder = null;
		}

		private void applyReplace(Field field, String from, String to) {
			if (field == Field.TRANSPORT) {
				if (proto.equals(from)) {
					proto = to;
				}
				return;
			}
			String prefix = field == Field.RTPMAP ? "a=rtpmap:" : "a=fmtp:";
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (line.startsWith(prefix)) {
					lines.set(i, line.replace(from, to));
				}
			}
		}

		private void applyCodecParam(Field field, String codec, String value) {
			for (Map.Entry<String, String> e : codecNames().entrySet()) {
				if (!e.getValue().equalsIgnoreCase(codec)) {
					continue;
				}
				String pt = e.getKey();
				if (field == Field.RTPMAP) {
					setLine("a=rtpmap:" + pt + " ", "a=rtpmap:" + pt + " " + value);
				} else if (field == Field.FMTP) {
					String current = payloadAttr(lines, "fmtp", pt);
					setLine("a=fmtp:" + pt + " ", "a=fmtp:" + pt + " " + withParam(current == null ? "" : current, value));
				}
			}
		}

		/** Replaces the first line starting with prefix, or adds the line after this payload's rtpmap. */
		private void setLine(String prefix, String line) {
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).startsWith(prefix)) {
					lines.set(i, line);
					return;
				}
			}
			String pt = prefix.substring(prefix.indexOf(':') + 1).trim();
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).startsWith("a=rtpmap:" + pt + " ")) {
					lines.add(i + 1, line);
					return;
				}
			}
			lines.add(line);
		}

		private void applyCodecOrder(List<String> order) {
			Map<String, String> names = codecNames();
			List<String> ordered = new ArrayList<String>();
			for (String codec : order) {
				for (String pt : formats) {
					if (codec.equalsIgnoreCase(names.get(pt)) && !ordered.contains(pt)) {
						ordered.add(pt);
					}
				}
			}
			if (ordered.isEmpty()) {
				return;
			}
			List<String> dropped = new ArrayList<String>();
			for (String pt : formats) {
				if (ordered.contains(pt)) {
					continue;
				}
				if (isAuxiliary(names.get(pt)) && !dropsWithApt(pt, ordered)) {
					ordered.add(pt);
				} else {
					dropped.add(pt);
				}
			}
			formats.clear();
			formats.addAll(ordered);
			for (String pt : dropped) {
				for (int i = lines.size() - 1; i >= 0; i--) {
					String line = lines.get(i);
					if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")
							|| line.startsWith("a=rtcp-fb:" + pt + " ")) {
						lines.remove(i);
					}
				}
			}
		}

		/** An rtx payload whose apt= names a codec that is not kept goes with it. */
		private boolean dropsWithApt(String pt, List<String> kept) {
			String fmtp = payloadAttr(lines, "fmtp", pt);
			if (fmtp == null) {
				return false;
			}
			int apt = fmtp.indexOf("apt=");
			if (apt < 0) {
				return false;
			}
			String target = fmtp.substring(apt + 4).split("[;\\s]")[0];
			return !kept.contains(target);
		}
	}

	static boolean isAuxiliary(String name) {
		if (name == null) {
			return true;
		}
		for (String aux : AUXILIARY) {
			if (aux.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Sets key=value in a ";"-separated fmtp parameter list. */
	static String withParam(String params, String keyValue) {
		String key = keyValue.contains("=") ? keyValue.substring(0, keyValue.indexOf('=')) : keyValue;
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		if (params.length() > 0) {
			for (String p : params.split(";")) {
				String t = p.trim();
				if (t.isEmpty()) {
					continue;
				}
				if (t.equals(key) || t.startsWith(key + "=")) {
					t = keyValue;
					found = true;
				}
				sb.append(sb.length() == 0 ? "" : ";").append(t);
			}
		}
		if (!found) {
			sb.append(sb.length() == 0 ? "" : ";").append(keyValue);
		}
		return sb.toString();
	}
}
