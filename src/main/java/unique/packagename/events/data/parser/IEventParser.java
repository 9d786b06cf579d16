/*
 * Contract for parsers that test a JSON server record and convert it into EventData.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public interface IEventParser {

	EventData parse(JSONObject json);

	boolean matchTo(JSONObject response);

}
