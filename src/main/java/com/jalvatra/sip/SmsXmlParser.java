/*
 * SAX handler that turns an sms_messages XML document into a list of SiplinkOfflineMessage
 * objects. startElement sets the current state from the element name, characters stores text into
 * the field for that state, and endElement returns the state to 0 so that text between elements is
 * ignored. When an sms_message closes, a message is built from the collected fields. The list is
 * created only when sms_messages opens, so sms_message elements must appear inside it.
 */
package com.jalvatra.sip;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.util.DateParser;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/* Parser for sms message xml.
 * Each sms message becomes an offline message.
 * */
public class SmsXmlParser extends DefaultHandler{
	/**
	 * Null until an sms_messages start tag is seen; getMessages returns it as is.
	 */
	private List<SiplinkOfflineMessage> messages = null;
	/**
	 * Holds one of the constants below, or 0 while outside any recognised text element.
	 */
	private int state;
	
	private String fromNumber;
	private String smsId;
	private String toNumber;
	/**
	 * Stays null if the delivery_time text fails to parse.
	 */
	private Date deliveryTime;
	private String text;
	private String displayName;
	
	/* int destination state of parser. */
	final private int SMS_MESSAGES = 1;
	final private int SMS = 2;
	final private int SMS_FROM_NUMBER = 3;
	final private int SMS_ID = 4;
	final private int SMS_TO_NUMBER = 5;
	final private int SMS_DELIVERY_TIME = 6;
	final private int SMS_TEXT = 7;
	final private int SMS_CONTACT_DISPLAY_NAME = 8; 
	
	@Override
	public void startDocument () { 
		state = 0;
	}
	
	@Override
	public void endDocument () { 
		state = 0;
	}
	
	@Override
	public void startElement (String namespaceURI, String localName,
            					String qName, Attributes attr) {
		if (localName.equals("sms_messages")) {
			state = SMS_MESSAGES;  
			   
			messages = new LinkedList<SiplinkOfflineMessage>();
		}
		else if (localName.equals("sms_message")) {
			// Clears the previous message's fields so that values missing from this message end up
			// as null rather than stale data.
			state = SMS;  
			fromNumber = null;
			smsId = null;
			toNumber = null;
			deliveryTime = null;
			text = null;
			displayName = null;
		}
		else if (localName.equals("from_number")) {
			state = SMS_FROM_NUMBER;
		}
		else if (localName.equals("to_number")) {
			state = SMS_TO_NUMBER;
		}
		else if (localName.equals("id_sms")) {
			state = SMS_ID;
		}
		else if (localName.equals("delivery_time")) {
			state = SMS_DELIVERY_TIME;
		}
		else if (localName.equals("sms_text")) {
			state = SMS_TEXT;
		}
		else if (localName.equals("display_name")) {
			state = SMS_CONTACT_DISPLAY_NAME;
		}
		else {
			// Unknown elements set the state to 0, so their text is dropped.
			state = 0;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		state = 0;
		SipUri.parse(fromNumber);
		
		if (localName.equals("sms_message")) {
			// The sender is built from the number and display name, the recipient is parsed from
			// the to number, and the id, time and text come directly from the collected fields.
			SiplinkOfflineMessage message = new SiplinkOfflineMessage(new SipUri(fromNumber, "", displayName, ""), smsId, SipUri.parse(toNumber), deliveryTime, text); 
			messages.add(message);
			Logger.info("SIPLINK_COMMAND SMS parsed: " + message);
		}
	}
	
	@Override
	public void characters (char[] ch, int start, int length) {
		switch (state) {
		case SMS_FROM_NUMBER:
			// A SAX parser may deliver one text node in several chunks, so the number is
			// accumulated across calls.
			fromNumber = fromNumber == null ? new String(ch, start, length) : fromNumber + new String(ch, start, length);
			break;
		case SMS_ID:
			smsId = new String(ch, start, length);
			break;
		case SMS_TO_NUMBER:
			toNumber = toNumber == null ? new String(ch, start, length) : toNumber + new String(ch, start, length);
			break;
		case SMS_CONTACT_DISPLAY_NAME:
			displayName = displayName == null ? new String(ch, start, length) : displayName + new String(ch, start, length);
			break;
		case SMS_DELIVERY_TIME:
			try {
				String time = new String(ch, start, length);
				
				// The time is parsed from this single chunk.
				deliveryTime = DateParser.parse(time);

			} catch (ParseException e) {
				// Parse failures are logged and reported to analytics as non-fatal, and the
				// message is still built.
				Logger.errorThrowable(e);
				String description = Logger.buildLogMessage("AbstractSipLinkManager.java", e, "");
				EasyTracker.getInstance(
						VippieApplication.getContext()).send(MapBuilder.createException(description, false).build());
			}
			break;
		case SMS_TEXT:
			if(text == null) {
				// First text fragment
				text = new String(ch, start, length);
			} else {
				text += new String(ch, start, length);
			}
			break;
		}
	}
	
	public List<SiplinkOfflineMessage> getMessages() {
		return messages;
	}
}
