package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group chat (a conference room) with a subject and its members.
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
}
