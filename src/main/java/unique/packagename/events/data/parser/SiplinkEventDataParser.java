package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class SiplinkEventDataParser extends EventDataParser {

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#parse(JSONObject)
	 */
	@Override
	public EventData parse(JSONObject json) {
		// The base parse is not called, so only the source id, confirmation id (the batch indexes
		// events by it), data1 and type are set. A missing "id" gives 0, a missing "mid" or "mb" "".
		EventData data = new EventData();
		data.setSourceId(json.optInt("id"));
		data.setConfId(json.optString("mid"));
		data.setData("data1", json.optString("mb"));
		data.setType(-1);
		return data;
	}

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#matchTo(JSONObject)
	 */
	@Override
	public boolean matchTo(JSONObject json) {
		return json.optString("s").equals("s");
	}

}
