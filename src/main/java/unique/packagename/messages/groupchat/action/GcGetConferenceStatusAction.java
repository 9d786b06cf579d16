/*
 * Asks the server with method "confstatus" for one group's conference state, sending only the
 * group id. Each returned entry is written into the given thread data, members from "gm" and
 * guests from "gg". The response carries that same thread data object, now updated. A body that is
 * not JSON is logged and handed to the base class.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;

/**
 * Fetches who of a group is in its conference call (gm members, gg guests) and writes it into its thread data.
 */
public class GcGetConferenceStatusAction extends GroupChatBaseAction {

	private final GroupChatThreadData mGroupChatData;

	public GcGetConferenceStatusAction(GroupChatThreadData groupChatData) {
		mGroupChatData = groupChatData;
	}

	@Override
	public String getMethod() {
		return "confstatus";
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject params = new JSONObject();
		try {
			params.put(ID_PARAM, mGroupChatData.getGcId());
		} catch (JSONException e) {
		}
		return params;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> header) {
		try {
			JSONObject reply = new JSONObject(body);
			update(reply.optJSONArray("gm"), GroupChatMemberData.Type.MEMBER);
			update(reply.optJSONArray("gg"), GroupChatMemberData.Type.GUEST);
			return new HttpActionResponse(HttpActionResponse.Status.OK, mGroupChatData);
		} catch (JSONException e) {
			Log.w(TAG, "conference status reply: " + body);
			return super.getActionResponse(body, header);
		}
	}

	/**
	 * A missing array (optJSONArray gives null) counts as empty. Each element is passed on with
	 * the type of its array. An element that is not an object throws, and the caller falls back to
	 * the base response, after earlier entries were already written.
	 */
	private void update(JSONArray jStatuses, GroupChatMemberData.Type type) throws JSONException {
		for (int i = 0; jStatuses != null && i < jStatuses.length(); i++) {
			mGroupChatData.updateHttpConfStatus(jStatuses.getJSONObject(i), type);
		}
	}
}
