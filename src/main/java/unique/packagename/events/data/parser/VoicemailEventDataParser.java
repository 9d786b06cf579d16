/*
 * Builds voicemail events from JSON records whose source "s" is "v", on top of the base fields.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class VoicemailEventDataParser extends EventDataParser {

	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String VALUE_SOURCE_VOICEMAIL = "v";

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#parse(JSONObject)
	 */
	@Override
	public EventData parse(JSONObject json) {
		// The event gets type 2. "new" defaults to 0, data1 holds the call duration as a string
		// ("" when missing), and data2 holds "mid".
		return super.parse(json).setNew(json.optInt("new")).setType(2).setData("data1", json.optString(KEY_CALL_DURATION))
				.setData("data2", json.optString("mid"));
	}

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#matchTo(JSONObject)
	 */
	public boolean matchTo(JSONObject json) {
		return VALUE_SOURCE_VOICEMAIL.equals(json.optString("s"));
	}

}
