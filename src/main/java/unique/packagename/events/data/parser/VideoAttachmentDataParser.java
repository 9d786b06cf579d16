/*
 * Recognises video attachment bodies of the form ~[ATT RID:'…' type:'1' ext:'…' …]. It copies the
 * attachment id, the caption, the duration and the reply id into the event's data fields. A loose
 * pattern decides whether a body matches, and a stricter one extracts the fields.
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

public class VideoAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String TAG = "VideoAttachmentDataPar";
	/**
	 * This is a loose check: the body must start with "~[" and contain type:'1' before a later
	 * "]".
	 */
	private static final Pattern VIDEO_MATCHER = Pattern.compile("~\\[.*type:\\'1\\'.*\\].*", Pattern.DOTALL);

	// group 4 - caption
	// group 5 - confirmation replay
	private static final Pattern VIDEO_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'1\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?", Pattern.DOTALL);

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#matchTo(JSONObject)
	 */
	@Override
	public boolean matchTo(JSONObject json) {
		return matchBodyTo(json.optString("mb"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		return VIDEO_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData message, String body, SipUri uri) {
		message.setSubtype(3);

		// If the strict pattern fails, only subtype 3 is set and no data fields are written.
		Matcher videoMatcher = VIDEO_PATTERN.matcher(body);
		if (videoMatcher.find()) {
			try {
				message.setData("data1", videoMatcher.group(1));
				// data5 is null when the caption is absent.
				message.setData("data5", videoMatcher.group(4));
				if (!TextUtils.isEmpty(videoMatcher.group(5))) {
					MetadataJson metadataJson = parseMetadataJson(videoMatcher.group(5));
					if (metadataJson != null) {
						// The duration is truncated to an int for data4.
						if (metadataJson.getDuration() != null)
							message.setData("data4", metadataJson.getDuration().intValue());
						MetadataReplay replyData = metadataJson.getMetadataReplay();
						if (replyData != null && !TextUtils.isEmpty(replyData.getId()))
							message.setConfIdReplay(replyData.getId());
					}
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "AttachmentManager error parsing attachments", e);
			}
		}
		// The body is returned unchanged, including any metadata JSON.
		return body;
	}

}
