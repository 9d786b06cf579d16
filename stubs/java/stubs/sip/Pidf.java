/*
 * Stand-in part of the native PJSIP stack: writes and reads the PIDF presence documents (RFC 3863, with the
 * RPID activities of RFC 4480) that PUBLISH and NOTIFY carry. The app's status codes map to them as
 * 2 online = open, 3 offline = closed, 4 away = open + away, 5 busy = open + busy, 6 push = closed + sleeping.
 */
package stubs.sip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Pidf {

	private static final String[] ACTIVITY = { null, null, null, null, "away", "busy", "sleeping" };

	final String entity;
	final int status;
	final String note;

	private Pidf(String entity, int status, String note) {
		this.entity = entity;
		this.status = status;
		this.note = note;
	}

	static String build(String entity, int status, String note) {
		boolean open = status == 2 || status == 4 || status == 5;
		String activity = status >= 0 && status < ACTIVITY.length ? ACTIVITY[status] : null;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\""
				+ " entity=\"" + escape(entity) + "\">\n"
				+ "<tuple id=\"t1\"><status><basic>" + (open ? "open" : "closed") + "</basic></status></tuple>\n"
				+ (activity == null ? "" : "<rpid:person id=\"p1\"><rpid:activities><rpid:" + activity
						+ "/></rpid:activities></rpid:person>\n")
				+ (note == null || note.length() == 0 ? "" : "<note>" + escape(note) + "</note>\n")
				+ "</presence>\n";
	}

	static Pidf parse(String xml) {
		String entity = find(xml, "entity=\"([^\"]*)\"");
		boolean open = "open".equals(find(xml, "<basic>\\s*(\\w+)\\s*</basic>"));
		int status = open ? 2 : 3;
		for (int i = 0; i < ACTIVITY.length; i++) {
			if (ACTIVITY[i] != null && xml.contains(":" + ACTIVITY[i] + "/>")) {
				status = i;
			}
		}
		String note = find(xml, "<note[^>]*>([^<]*)</note>");
		return new Pidf(entity == null ? null : unescape(entity), status, note == null ? "" : unescape(note));
	}

	private static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}
}
