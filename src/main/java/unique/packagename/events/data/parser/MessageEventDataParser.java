/*
 * Turns message events into MessageEventData, either from a JSON record or from a raw SIP body
 * with an optional URI. The JSON path builds the base event, sets its type and confirmation id,
 * and then hands the "mb" body to parseBody. parseBody attaches an insert-only thread, strips an
 * optional ~[TAG:id] prefix and reply JSON, and sets direction, state and ids from them.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventDataParser extends EventDataParser implements ISipMessageEventParser {

	protected static final String JSON_TYPE = "m";

	/**
	 * Compiled against a body such as "~[CONF:ab12]hello", this gives group 1 "CONF", group 2
	 * "ab12", group 3 null and group 4 "hello".
	 */
	private final String TAG = MessageEventDataParser.class.getSimpleName();
	//regex that matches confirmation replay json and groups: 
	//1: ID, CONF or READ
	//2: id
	//3: json
	//4: body
	public static final Pattern CONF_ID_MATCHER = Pattern.compile("(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{.*\\}))?(.*)", Pattern.DOTALL);

	@Override
	public EventData parse(JSONObject json) {
		EventData eventData = parse(new MessageEventData(), json).setType(3).setConfId(json.optString("mid"));
		determineMessageState(eventData, json.optString("ms"), json.optString("mid"));
		String body = json.optString("mb");
		// Command bodies get subtype -1 and skip parseBody, so they get no thread and no data1.
		if (body.startsWith("SIPLINK_COMMAND"))
			eventData.setSubtype(-1);
		else
			parseBody(eventData, body, null);
		return eventData;
	}

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#matchTo(JSONObject)
	 */
	public boolean matchTo(JSONObject json) {
		// A missing "s" key gives "", which does not match.
		return JSON_TYPE.equals(json.optString("s"));
	}

	public boolean matchBodyTo(String body) {
		return true;
	}

	public String parseBody(EventData message, String body, SipUri uri) {
		if (uri != null)
			message.setAndFormatUri(uri);
		// A matched contact names the thread; otherwise the event's display name does. In both
		// cases the thread may only be inserted.
		Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(message, false);
		//Check if we can match a contact to the event
		if (contact != null) {
			ThreadData thread = ThreadData.newInstanceFromContact(message, contact);
			thread.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
			message.setThread(thread);
		} else {
			ThreadData thread = new ThreadData(message, message.getDisplayName());
			thread.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
			message.setThread(thread);
		}

		message.setSubtype(0);


		String replacedBody;
		Matcher matcher = CONF_ID_MATCHER.matcher(body);
		if (matcher.find())
		// conf id - confirmation
		{
			// ID marks direction 1 and state 0, CONF marks direction 0 and state 2, and READ marks
			// direction 0 and state 3. With no tag, direction and state stay as they were.
			if ("ID".equals(matcher.group(1))) {
				message.setDirection(1);
				message.setState(0);
			} else if ("CONF".equals(matcher.group(1))) {
				message.setDirection(0);
				message.setState(2);
			} else if ("READ".equals(matcher.group(1))) {
				message.setDirection(0);
				message.setState(3);
			}
			if (matcher.group(2) != null)
				message.setConfId(matcher.group(2));

			// data1 keeps only the text after the prefix and the JSON.
			message.setData("data1", matcher.group(4));

			String newline = "";
			if (!TextUtils.isEmpty(matcher.group(3))) {
				newline = matcher.group(3);
				String replayId = parseConfirmtionReplayJsonInBody(newline);
				if (!TextUtils.isEmpty(replayId))
					message.setConfIdReplay(replayId);
			}
			// For "~[ID:x1]{\"a\":1}hi", data1 is "hi" and the method returns "{\"a\":1}hi": the
			// JSON is kept and the prefix is dropped.
			replacedBody = newline + matcher.group(4);
		} else {
			message.setData("data1", body);
			replacedBody = body;
		}

		return replacedBody;
	}
}
