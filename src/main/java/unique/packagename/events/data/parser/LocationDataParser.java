/*
 * Decodes location bodies of the form ~[LOC J:'...'] with an optional trailing JSON block. The
 * quoted part is Base64 of a JSON array whose objects fill EventData columns. The JSON block
 * supplies a reply confirmation id, and the body itself is returned unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class LocationDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final Pattern LOC_PATTERN = Pattern.compile("~\\[LOC\\sJ:\\'(.*)\\'\\](?:(\\{.*\\}))?",
			Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject response) {
		return matchBodyTo(response.optString("mb"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		return LOC_PATTERN.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData data, String body, SipUri callerUri) {

		data.setSubtype(1);
		Matcher m = LOC_PATTERN.matcher(body);

		if (m.find()) {

			try {
				// Decodes with NO_WRAP. Invalid Base64 throws IllegalArgumentException and bad
				// JSON throws JSONException; both are logged and leave the columns set so far. new
				// String uses the platform default charset.
				JSONArray array = new JSONArray(new String(Base64.decode(m.group(1), Base64.NO_WRAP)));

				for (int i = 0; i < array.length(); i++) {

					JSONObject json = array.getJSONObject(i);

					// An object with z supplies only data3. Any other object must have la, while
					// lo, n, u and a default to empty strings. Later objects overwrite the columns
					// of earlier ones.
					if (json.has("z")) {
						data.setData("data3", json.getString("z"));
					} else {

						if (json.has("d")) {
							data.setData("data4", json.getString("d"));
						}

						data.setData("data1", json.optString("lo")); // longitude
						data.setData("data2", json.getString("la")); // latitude
						data.setData("data5", json.optString("n")); // name
						data.setData("data6", json.optString("u")); // url
						data.setData("data7", json.optString("a")); // address

					}
				}

			} catch (JSONException e) {
				Log.e("LocationEventData", "", e);
			} catch (IllegalArgumentException e) {
				Log.e("LocationEventData", "", e);
			}

			// A separate try, so the confirmation id is still read even when the location payload
			// fails to decode.
			try {

				if (!TextUtils.isEmpty(m.group(2))) {
					String confIdReplay = parseConfirmtionReplayJsonInBody(m.group(2));
					if (!TextUtils.isEmpty(confIdReplay)) {
						data.setConfIdReplay(confIdReplay);
					}
				}
			} catch (NumberFormatException e) {
				Log.e("ImageAttachmentParser", "AttachmentManager error parsing attachments", e);
			}
		}

		return body;
	}
}
