/*
 * Builds a request from one EventData: both the method name and the parameters follow from the
 * event's subtype. The group id always comes from the event's number.
 */
package unique.packagename.messages.groupchat.action;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.EventData;

/**
 * Sends a group event of the user: a message (method "send") or a change to the group (the
 * notification subtype's name, e.g. "subject_change"). The server answers the event's id ("mid").
 */
public class GcSendEventAction extends GroupChatBaseAction {

	private static final String MEMBERS_PARAM = "gmem";
	private static final String LOGIN_PARAM = "l";
	private static final String PHOTO_EXIST_PARAM = "ae";

	private final EventData mEvent;

	public GcSendEventAction(EventData event) {
		mEvent = event;
	}

	@Override
	public String getMethod() {
		SubType subType = SubType.fromSubtype(mEvent.getSubtype());
		// Example: a subtype mapping to SUBJECT_CHANGE yields "subject_change". Locale.US keeps
		// the lowercasing independent of the device's language, where Turkish rules would change
		// the letter i.
		return subType == null ? "send" : subType.name().toLowerCase(Locale.US);
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject params = new JSONObject();
		SubType subType = SubType.fromSubtype(mEvent.getSubtype());
		String data1 = mEvent.getData("data1");
		try {
			params.put(ID_PARAM, mEvent.getNumber());
			if (subType == null) {
				params.put(MSG_PARAM, mEvent.getMessageBody());
			} else if (subType == SubType.SUBJECT_CHANGE) {
				params.put(SUBJECT_PARAM, mEvent.getData("data2"));
			} else if (subType == SubType.ADD_MEMBER) {
				params.put(MEMBERS_PARAM, data1);
			} else if (subType == SubType.PHOTO_CHANGE || subType == SubType.VIDEO_CHANGE) {
				// TextUtils.isEmpty treats null as empty, so "ae" is 0 both for a missing data1
				// and for an empty one.
				params.put(PHOTO_EXIST_PARAM, TextUtils.isEmpty(data1) ? 0 : 1);
			} else if (!TextUtils.isEmpty(data1)) {
				params.put(LOGIN_PARAM, data1);
			}
		} catch (JSONException e) {
		}
		return params;
	}
}
