/*
 * Decodes incoming message/cpim bodies and encodes outgoing plain-text messages in the same
 * layout. handle reads header lines until the first line that is not a header, keeping
 * Content-Type, From and DateTime. It joins the remaining lines as the body and dispatches a new
 * SipMessage by content type. buildMessage writes To, From, DateTime and a text/plain content
 * type, then a blank line and the text.
 */
package com.jalvatra.sip;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.util.DateFormatter;
import com.jalvatra.vippie2.util.DateUtils;

public class CpimCodec implements ContentHandler {
	/**
	 * The trailing space makes each result 20 characters long, so positions 10 and 19 exist for
	 * the character swaps in buildMessage.
	 */
	private DateFormatter dateFormat = new DateFormatter(
			"yyyy-MM-dd HH:mm:ss ");

	@Override
	public void handle(SipSession session, SipMessage request) {
		String contentType = null;
		SipUri from = null;
		String body = null;
		// The header block and the body are split on CRLF. The body lines are joined back with a
		// bare newline, and the last line gets no newline after it.
		String[] lines = request.getBody().split("\r\n");
		boolean inHeaders = true;
		SipHeader header;
		Date dateTime = null;
		
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			if (inHeaders) {
				// An empty line or a line without a colon ends the headers, and that line itself
				// is dropped. If no such line appears, the body stays null.
				if ((header = parseHeader(line)) != null) {
					if (header.name.compareToIgnoreCase("content-type") == 0) {
						contentType = header.value;
					} else if (header.name.equals("From")) {
						from = SipUri.parse(header.value);
					}
					// The value is expected as "yyyy-MM-ddTHH:mm:ssZ". Positions 10 and 19 become
					// spaces before parsing. A shorter value or a parse error is logged and falls
					// back to the current time.
					if (header.name.equals("DateTime")){
						try {
							char[] tempDate = new char[header.value.length()];
							header.value.getChars(0, header.value.length(), tempDate, 0);
							tempDate[10]=' ';
							tempDate[19]=' ';								
							dateTime = DateUtils.parseDate(new String(tempDate), TimeZone.getDefault());
						} catch (Exception e) {
							Logger.errorThrowable(e);
							dateTime = Calendar.getInstance().getTime();
						}
					}					
				} else {
					inHeaders = false;
					body = "";
				}
			} else {
				// This check is against the whole line array, so a body that ends in an empty line
				// still gets no trailing newline.
				if (i < lines.length - 1) {
					body += line + "\n";
				} else {
					body += line;
				}
			}
		}
		

		ContentTypeHandler.dispatch(session, new SipMessage(contentType,
				from, null, body,dateTime));
	}

	private static SipHeader parseHeader(String lineRaw) {
		SipHeader returnValue = null;
		// An empty line returns null, which the caller reads as the end of the headers.
		if (lineRaw.length() != 0) {
			int pos = lineRaw.indexOf(':');
			if (pos >= 0) {
				returnValue = new SipHeader();
				returnValue.name = lineRaw.substring(0, pos);
				returnValue.value = lineRaw.substring(pos + 1,
						lineRaw.length()).trim();
			}
		}
		return returnValue;
	}
	
	public SipMessage buildMessage(SipUri to, SipUri from, Date date, String message) {
		String headers = "";
		if (to != null) {
			headers += "To: " + to.getUriString() + "\r\n";
		}
		if (from != null) {
			headers += "From: " + from.getUriString() + "\r\n";
		}
		// The formatter output "yyyy-MM-dd HH:mm:ss " gets 'T' at position 10 and 'Z' at position
		// 19, which is the layout handle reverses.
		if (date != null){
			String tempDate = dateFormat.format(date);
			char[] tempDate2 = new char[tempDate.length()];
			tempDate.getChars(0, tempDate.length(), tempDate2, 0);
			tempDate2[10]='T';
			tempDate2[19]='Z';
			headers += "DateTime: " + new String(tempDate2) + "\r\n";
		}
		headers += "content-type: text/plain\r\n";
		headers += "\r\n";
		headers += message;
		
		return new SipMessage("message/cpim", to, null, headers);
	}
}
