// Stand-in for org.webrtc.SessionDescription (custom WebRTC build, not served): an SDP text with its type.
// Written for this project from its callers; the description field is assigned by them, so it is not final.
package org.webrtc;

public class SessionDescription {

	public enum Type {
		OFFER, PRANSWER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase();
		}
	}

	public final Type type;
	public String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
