/*
 * Detects SIP message bodies carrying a generic file attachment tag of type '6' and fills a
 * FileEventData from them. parseBody marks the event as subtype 6 and stores the RID and
 * extension. When a JSON block follows the tag, it passes the parsed metadata to the event and
 * takes its reply conf id; the body is returned unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class FileDataParser extends EventDataParser implements ISipMessageEventParser {

    protected static final Pattern FILE_MATCHER = Pattern.compile("~\\[.*type:\\'6\\'.*\\].*", Pattern.DOTALL);

    /**
     * Captured groups:
     * <ul>
     * <li> 1. RID
     * <li>2. extension
     * <li>3. metadata json (optional)
     * </ul>
     */
    protected static final Pattern FILE_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'6\\'\\sext:\\'([^\\']*)\\'.*\\](?:(\\{.*\\}))?", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject jsonEvent) {
        return matchBodyTo(jsonEvent.optString(KEY_MESSAGE_BODY));
    }

    // base on RegEx find string which indicates that message is FILE Attachment.
    @Override
    public boolean matchBodyTo(String messageBody) {
        Matcher m = FILE_MATCHER.matcher(messageBody);
        return m.matches();
    }

    @Override
    public String parseBody(EventData eventData, String messageBody, SipUri remoteUri) {
        eventData.setSubtype(6);

        // The extension group stops at the first quote, and .* lets other attributes follow before
        // the closing bracket. For example, ~[ATT RID:'f9' type:'6' ext:'pdf' name:'x'] yields f9
        // and pdf.
        Matcher m = FILE_PATTERN.matcher(messageBody);
        if (m.find()) {
            try {

                // The caller must pass a FileEventData; any other type throws a
                // ClassCastException, which is not caught here.
                FileEventData feData = (FileEventData) eventData;
                feData.setData("data1", m.group(1));
                feData.setData("data3", m.group(2));

                // parse metadata json
                if (!TextUtils.isEmpty(m.group(3))) {
                    MetadataJson metadataJson = parseMetadataJson(m.group(3));
                    if (metadataJson != null) {
                        feData.setFileMetadata(metadataJson);

                        // set confirmation replay
                        MetadataReplay metadataReplay = metadataJson.getMetadataReplay();
                        if (metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId()))
                            eventData.setConfIdReplay(metadataReplay.getId());
                    }
                }

            } catch (NumberFormatException nfe) {
                // Only logged; fields stored before the exception stay set, and the body is still
                // returned.
                Log.e("FileDataParser", "cannot parse data:" + eventData + " from body:" + messageBody);
            }
        }

        return messageBody;
    }

}
