package unique.packagename.events.data.parser;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.ThreadData.Operation;

public class CallEventDataParser extends EventDataParser {

	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String VALUE_SOURCE_CALL = "c";
	protected static final String VALUE_SOURCE_CALL_FAILED = "f";

	@Override
	public EventData parse(JSONObject jsonEvent) {
		
		ThreadData threadData;
		
		// create generic/common data
		EventData eventData = super.parse(jsonEvent);

		eventData.setType(1);

		// The duration is stored as the raw string. A missing "cd" stores an empty string.
		eventData.setData("data1", jsonEvent.optString(KEY_CALL_DURATION));

		// This replaces the direction set by the base parse, so an incoming call with zero
		// duration becomes 2.
		eventData.setDirection(calculateCallType(jsonEvent));
		
		// Resources that start with this prefix get subtype -1.
		if (jsonEvent.optString(KEY_RESOURCE).startsWith("88881")) {
			eventData.setSubtype(-1);
		}

		// For pay calls the display name is rebuilt from the resource, which replaces any name
		// taken from "dn" for incoming events.
		if (eventData.isPay()) {
			// set formatted display name
			eventData.setAndFormatDisplayName(jsonEvent.optString(KEY_RESOURCE));
		}

		// build the thread from the matching contact, if any
		Contact p = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);
		if (p != null) {
			threadData = ThreadData.newInstanceFromContact(eventData, p); 
		} else {
			threadData = new ThreadData(eventData, eventData.getDisplayName());
		}
		// The thread may only be inserted, not updated, from this event.
		threadData.setAllowedOperation(Operation.ONLY_INSERT);
		
		eventData.setThread(threadData);
		
		return eventData;
	}

	/**
	 * Matches call and failed call events.
	 */
	@Override
	public boolean matchTo(JSONObject jsonEvent) {
		String source = jsonEvent.optString(KEY_SOURCE);
		return (VALUE_SOURCE_CALL.equals(source) || VALUE_SOURCE_CALL_FAILED.equals(source));
	}

	/**
	 * Helper method to determine the direction of the given call. It consider the duration of the call.
	 *
	 * @param jsonEvent The call event in raw form.
	 * @return The direction of the call according to types in {@link EventData}.
	 */
	public int calculateCallType(JSONObject jsonEvent) {
		// optInt returns 0 when "cd" is missing. For example, sb "in" with no cd gives 2, and sb
		// "out" with cd 0 stays 0.
		int duration = jsonEvent.optInt(KEY_CALL_DURATION);
		int type = translateDirection(jsonEvent.optString(KEY_SOURCE_BOX));

		// incoming call with no duration is a missed call
		if (type == 1 && duration == 0) {
			type = 2;
		}

		return type;
	}
}
