package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

/**
 * Creates a group chat (a conference room) with a subject and its members; the results are the
 * creation event's id and the group's id.
 */
public class GcCreateAction extends GroupChatBaseAction {

	private static final String MEMBERS_PARAM = "gmem";

	private final String mSubject;
	private final String mMembers;

	public GcCreateAction(String subject, String membersJson) {
		mSubject = subject;
		mMembers = membersJson;
	}

	@Override
	public String getMethod() {
		return "create";
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject params = new JSONObject();
		try {
			params.put(SUBJECT_PARAM, mSubject);
			params.put(MEMBERS_PARAM, mMembers);
		} catch (JSONException e) {
		}
		return params;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> header) {
		try {
			JSONObject reply = new JSONObject(body);
			return new HttpActionResponse(HttpActionResponse.Status.OK,
					new String[] { reply.getString(MSG_ID_PARAM), reply.getString("gid") });
		} catch (JSONException e) {
			return super.getActionResponse(body, header);
		}
	}
}
