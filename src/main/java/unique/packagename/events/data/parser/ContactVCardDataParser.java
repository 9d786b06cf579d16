/*
 * Detects SIP message bodies carrying a contact card attachment tag of type '5', possibly spanning
 * several lines, and fills an EventData from them. parseBody marks the event as subtype 5 and
 * hands the text after the tag to the event's vCard parser. It then searches the body separately
 * for a JSON block to take a reply conf id from, and returns the body unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class ContactVCardDataParser extends EventDataParser implements ISipMessageEventParser {
 
	protected static final Pattern CONTACT_VCARD_MATCHER = Pattern.compile(
	        "~\\[.*type:\\'5\\'.*\\].*", Pattern.DOTALL);
    
	/**
	 * Group 1 is an optional JSON block right after the tag and group 2 is the rest, the raw vCard
	 * text. For example, ~[ATT RID:'r' type:'5' ext:'vcf']BEGIN:VCARD... gives a null group 1 and
	 * BEGIN:VCARD... as group 2.
	 */
	protected static final Pattern CONTACT_VCARD_PATTERN = Pattern.compile(
	        "~\\[ATT\\sRID:\\'.*\\'\\stype:\\'5\\'\\sext:\\'.*\\'\\](?:(\\{.*\\}))?(.*)",
	        Pattern.DOTALL);

    protected static final Pattern CONTACT_VCARD_PATTERN_FIND_JONSON = Pattern
            .compile("(?:(\\{.*\\}))", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject jsonEvent) {
        return matchBodyTo(jsonEvent.optString(KEY_MESSAGE_BODY));
    }

    @Override
    public boolean matchBodyTo(String messageBody) {
        Matcher m = CONTACT_VCARD_MATCHER.matcher(messageBody);
        return m.matches();
    }

    @Override
    public String parseBody(EventData eventData, String messageBody,
            SipUri remoteUri) {
        eventData.setSubtype(5);

        // parse RAW VCARD data
        Matcher mvcard = CONTACT_VCARD_PATTERN.matcher(messageBody);
        if (mvcard.find()) {
            // eventData must be a ContactVCardEventData; any other type throws ClassCastException,
            // which this catch does not handle.
            try {
                ((ContactVCardEventData) eventData).parseVCard(mvcard.group(2));
            } catch (NumberFormatException nfe) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + messageBody);
            }
        }

        // parse CONF REPLAY JSON if exists in body
        Matcher mJson = CONTACT_VCARD_PATTERN_FIND_JONSON.matcher(messageBody);
        if (mJson.find()) {
            try {
                String jsonGroupStr = mJson.group(1);
                if (!TextUtils.isEmpty(jsonGroupStr)) {
                    // Returns an empty string on bad JSON or when no replay is present, so the
                    // event's reply id is then left as it was.
                    String conf = parseConfirmtionReplayJsonInBody(mJson.group(1));
                    if (!TextUtils.isEmpty(conf)) {
                        eventData.setConfIdReplay(conf);
                    }
                }
            } catch (NumberFormatException nfe) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + messageBody);
            }
        }

        return messageBody;
    }
}
