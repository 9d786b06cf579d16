/*
 * Sends method "joinconf" with the group's id as its only parameter. It has no reply parsing of
 * its own, so the base action reads the answer.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;

/**
 * Asks the server to invite a group's members to the conference call just started.
 */
public class GcJoinToConferenceRequestAction extends GroupChatBaseAction {

	private final GroupChatThreadData mGroupChatData;

	public GcJoinToConferenceRequestAction(GroupChatThreadData groupChatData) {
		mGroupChatData = groupChatData;
	}

	@Override
	public String getMethod() {
		return "joinconf";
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
}
