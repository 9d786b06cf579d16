/*
 * Immutable SIP message record: content type, sender, id, body and timestamp. If no date is given,
 * or the given date is null, the timestamp is the time of construction. The private extra field is
 * always set to an empty string and has no accessor.
 */
package com.jalvatra.sip;

import java.util.Calendar;
import java.util.Date;

public class SipMessage
{
	private final String 	contentType;
	private final SipUri 	sender;
	private final String 	id;
	private final String 	body;
	private final Date		date;
	@SuppressWarnings("unused")
	private final String		extra;
	
	public SipMessage(String contentType, SipUri sender, String id, String body) {
		super();
		this.contentType = contentType;
		this.sender = sender;
		this.id = id;
		this.body = body;
		this.date = Calendar.getInstance().getTime();
		extra = "";
	}

	public SipMessage(String contentType, SipUri sender, String id, String body, Date date) {
		super();
		this.contentType = contentType;
		this.sender = sender;
		this.id = id;
		this.body = body;
		// A null date falls back to the current time, so getDate never returns null.
		if (date == null)
			this.date = Calendar.getInstance().getTime();
		else
			this.date = date;
		extra = "";
	}

	public String getContentType() {
		return contentType;
	}

	public SipUri getSender() {
		return sender;
	}

	public String getId() {
		return id;
	}
	
	public String getBody() {
		return body;
	}

	public Date getDate() {
		return date;
	}
}
