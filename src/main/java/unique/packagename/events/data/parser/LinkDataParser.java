/*
 * Recognises message bodies that are an http or https URL, optionally preceded by a {...} JSON
 * block, and fills a LinkEventData with the link and any reply confirmation id.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;

public class LinkDataParser extends EventDataParser implements ISipMessageEventParser {

    /**
     * matches() requires the whole body to fit. Text before the URL other than the JSON block, or
     * an uppercase scheme, therefore fails. Group 1 is the JSON block; group 2 is the URL and
     * everything after it.
     */
    private static final Pattern LINK_MATCHER = Pattern.compile("(?:(\\{.*\\}))?((http|https):\\/\\/.*)",
            Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject response) {
        return matchBodyTo(response.optString("mb"));
    }

    @Override
    public boolean matchBodyTo(String body) {
        return LINK_MATCHER.matcher(body).matches();
    }

    @Override
    public String parseBody(EventData data, String body, SipUri callerUri) {

        // Requires a LinkEventData; any other EventData type throws ClassCastException.
        LinkEventData linkData = (LinkEventData) data;
        linkData.setSubtype(7);

        Matcher m = LINK_MATCHER.matcher(body);

        if (m.find()) {

            if (!TextUtils.isEmpty(m.group(1))) {

                // CONFIRMATION REPLAY
                String confIdReplay = parseConfirmtionReplayJsonInBody(m.group(1));
                if (!TextUtils.isEmpty(confIdReplay)) {
                    linkData.setConfIdReplay(confIdReplay);
                }
            }

            body = m.group(2);
        }

		linkData.setSubtype(7);
		linkData.setMessageBody(body);
		linkData.findAndSetLink(body);

        return body;
    }
}
