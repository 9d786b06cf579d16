/*
 * Represents a message containing a link, with subtype 7. data1 holds the full message body and
 * data2 the first URL found in it by the shared WEB_URL_PATTERN. data3, data4 and data5 are read
 * back as headline, description and icon link. newOutgoingLink creates a timestamped outgoing
 * event with a 6-character conf id.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;

import unique.packagename.messages.MessageHtmlFormater;

public class LinkEventData extends EventData {

    public LinkEventData() {
    }

    public LinkEventData(Cursor cursor) {
        super(cursor);
    }

    public LinkEventData(EventData eventData) {
        super(eventData);
    }

    private LinkEventData(SipFormattedUri number, long date, int state, String messageBody) {
        super(number, date, state);
        setSubtype(7);
        setData("data1", messageBody);
        // The URL is extracted once at construction, so getUrl normally reads data2 directly.
        String link = findHttpUrlString(messageBody);
        setData("data2", link);
    }

    public static EventData newOutgoingLink(SipFormattedUri number, String messageBody){
        EventData eventData = new LinkEventData(number, new Date().getTime(),
                0, messageBody);
        eventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return eventData;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
		return getUrl();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }

    /**
     * Re-scans the given body and overwrites data2 with the first URL found, or null when there is
     * none.
     */
    public void findAndSetLink(String body){
        String link = findHttpUrlString(body);
        setData("data2", link);
    }

	public String getUrl(){
		// Falls back to scanning the stored body when data2 is empty, which covers events whose
		// link was never extracted.
		return TextUtils.isEmpty(getData("data2")) ? findHttpUrlString(getData("data1")) : getData("data2");
	}

    private String findHttpUrlString(String text) {
        String linkUrl = null;
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(text);
        if (matcher.find()) {
            // Group 1 of WEB_URL_PATTERN is taken as the URL; only the first match counts.
            linkUrl = matcher.group(1);
        }
        return linkUrl;
    }

	public String getDescription(){
		return getData("data4");
	}

	public String getIconLink(){
		return getData("data5");
	}

	public String getHeadLine(){
		return getData("data3");
	}
}
