/*
 * Holds the sent, confirmed and read timestamps of a message info reply. Each is parsed from a
 * string field of the JSON, and null stands for a missing value. isSend, isConfirmed and isRead
 * only test those nulls.
 */
package unique.packagename.messages.info;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;

class MessageInfoResponse {
	public final Date sent;
	public final Date confirmed;
	public final Date read;

	final EventDetailsDataFragment fragment;

	MessageInfoResponse(EventDetailsDataFragment fragment, final JSONObject json) throws ParseException {
		this.fragment = fragment;
		// optString returns an empty string for a missing key, and extractDate turns that into
		// null rather than failing.
		final String sendDate = json.optString("st");
		sent = extractDate(sendDate);
		final String confirmedDate = json.optString("cf");
		confirmed = extractDate(confirmedDate);
		String readDate = json.optString("rd");
		read = extractDate(readDate);
	}

	public boolean isSend() {
		return sent != null;
	}

	public boolean isConfirmed() {
		return confirmed != null;
	}

	public boolean isRead() {
		return  read != null;
	}

	private Date extractDate(final String data) throws ParseException {
		// The first "T" becomes a space before parsing, so a value with a T between the date and
		// the time reaches the parser with a space there. A value that does not parse throws
		// ParseException, which aborts the whole constructor.
		return TextUtils.isEmpty(data) ? null : DateAndTimeFormater.parseToDateFromUTC(data.replaceFirst("T", " "));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MessageInfoResponse{");
		sb.append("sent=").append(sent);
		sb.append(", confirmed=").append(confirmed);
		sb.append(", read=").append(read);
		sb.append('}');
		return sb.toString();
	}
}
