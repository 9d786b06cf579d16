/*
 * Detects SIP message bodies carrying an audio attachment tag of type '2' and fills an EventData
 * from them. matchTo takes the body from the JSON event and defers to matchBodyTo. parseBody marks
 * the event as subtype 4, pulls out the RID, an optional duration and a reply conf id with a
 * stricter pattern, and returns the body unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {

	private final static String TAG = "AudioAttachmentDataParser";

	/**
	 * Used with matches(), so the whole body must fit the pattern; without DOTALL, a body
	 * containing a line break never matches.
	 */
	private static final Pattern AUDIO_MATCHER = Pattern.compile("~\\[.*type:\\'2\\'.*\\].*");

	/**
	 * Captured groups:
	 * <ul>
	 *   <li> 1. RID
	 *   <li> 2. extension
	 *   <li> 3. metadata json (optional)
	 * </ul>
	 */
    private static final Pattern AUDIO_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'2\\'\\sext:\\'(.*)\\'\\](?:(\\{.*\\}))?");

	@Override
	public boolean matchTo(JSONObject jsonEvent) {
		return matchBodyTo(jsonEvent.optString(KEY_MESSAGE_BODY));
	}

	// base on RegEx find string which indicates that message is AUDIO Attachment.
	@Override
	public boolean matchBodyTo(String messageBody) {
		Matcher m = AUDIO_MATCHER.matcher(messageBody);
	    return m.matches();
	}

	// base on RegEx find groups which indicates Audio Attachment properties, eg: RID tag.
	@Override
	public String parseBody(EventData eventData, String messageBody, SipUri remoteUri) {

		Matcher m;
		eventData.setSubtype(4);

		m = AUDIO_PATTERN.matcher(messageBody);
		// For ~[ATT RID:'a1' type:'2' ext:'m4a'] followed by a JSON block, group 1 is a1 and group
		// 3 is the JSON. With no trailing JSON, group 3 is null and the metadata step is skipped,
		// while the subtype set above stays in either case.
		if (m.find()) {
		    try {
		    	eventData.setData("data1", m.group(1));
                if (!TextUtils.isEmpty(m.group(3))) {
					MetadataJson metadataJson = parseMetadataJson(m.group(3));
					if (metadataJson != null) {
						if (metadataJson.getDuration() != null) {
							eventData.setData("data4", metadataJson.getDuration().intValue());
						}

						MetadataReplay metadataReplay = metadataJson.getMetadataReplay();
						if (metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId()))
							eventData.setConfIdReplay(metadataReplay.getId());
					}
				}
		    } catch (NumberFormatException nfe) {
		        Log.e(TAG, "AttachmentManager error parsing attachments", nfe);
         }
        }

		return messageBody;
	}

}
