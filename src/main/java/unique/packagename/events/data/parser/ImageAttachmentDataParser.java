/*
 * Recognises image-attachment bodies, marked by type:'0' inside a ~[...] header, and copies the
 * resource id, extension and caption into EventData columns. matchTo applies the same body test to
 * a record's "mb" field.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class ImageAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String TAG = "ImageAttachmentDataParser";
	/**
	 * Looser whole-body gate used by matchBodyTo. A body can pass it yet fail ATT_PATTERN, and
	 * parseBody then sets only subtype 2.
	 */
	private static final Pattern ATT_PATTERN_MATCHER = Pattern.compile("~\\[.*type:\\'0\\'.*\\].*", Pattern.DOTALL);
	/**
	 * Groups: 1 is the RID, 2 the extension, 3 the or value, 4 the caption and 5 a trailing JSON
	 * block. With DOTALL, the greedy groups extend to the last quote that still lets the rest
	 * match.
	 */
	private static final Pattern ATT_PATTERN = Pattern.compile(
			"~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'0\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?",
			Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject response) {
		return matchBodyTo(response.optString("mb"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		return ATT_PATTERN_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData data, String body, SipUri callerUri) {

		data.setSubtype(2);
		Matcher m = ATT_PATTERN.matcher(body);

		if (m.find()) {
			try {
				data.setData("data1", m.group(1)); // resource id
				data.setData("data3", m.group(2)); // extension
				data.setData("data5", m.group(4)); // caption

				if (!TextUtils.isEmpty(m.group(5))) {
					String confIdReplay = parseConfirmtionReplayJsonInBody(m.group(5));
					if (!TextUtils.isEmpty(confIdReplay)) {
						data.setConfIdReplay(confIdReplay);
					}
				}

			} catch (NumberFormatException e) {
				Log.e(TAG, "AttachmentManager error parsing attachments", e);
			}
		}

		// Returns the input unchanged; only the data columns change.
		return body;
	}

}
