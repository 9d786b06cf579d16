/*
 * Requests method "status" for one group by its id and lets the thread data parse the reply itself
 * through updateData, whose return value becomes the response payload. A reply that is not JSON is
 * logged and handed to the base class.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

/**
 * Fetches a group's subject, owner, photo and members and writes them into its thread data.
 */
public class GcGetStatusAction extends GroupChatBaseAction {

	private final GroupChatThreadData mGroupChatData;

	public GcGetStatusAction(GroupChatThreadData groupChatData) {
		mGroupChatData = groupChatData;
	}

	@Override
	public String getMethod() {
		return "status";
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
			// Parsing and updating happen inside one try, so a JSONException raised in updateData
			// also leads to the base response.
			return new HttpActionResponse(HttpActionResponse.Status.OK, mGroupChatData.updateData(new JSONObject(body)));
		} catch (JSONException e) {
			Log.w(TAG, "status reply: " + body);
			return super.getActionResponse(body, header);
		}
	}
}
