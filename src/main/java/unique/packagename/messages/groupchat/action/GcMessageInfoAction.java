/*
 * Calls "messageinfo" with the group id and one message id. The reply body is returned parsed as a
 * JSONArray, with none of its entries read here; a body that is not an array goes to the base
 * class's handling.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

/**
 * Fetches per member delivery and read times of one group message (a JSON array).
 */
public class GcMessageInfoAction extends GroupChatBaseAction {

	private final String mGcId;
	private final String mMessageId;

	public GcMessageInfoAction(String gcId, String messageId) {
		mGcId = gcId;
		mMessageId = messageId;
	}

	@Override
	public String getMethod() {
		return "messageinfo";
	}

	@Override
	public JSONObject getRequestParams() {
		JSONObject params = new JSONObject();
		try {
			params.put(ID_PARAM, mGcId);
			params.put(MSG_ID_PARAM, mMessageId);
		} catch (JSONException e) {
		}
		return params;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> header) {
		try {
			// A body holding a JSON object rather than an array fails this parse and falls back to
			// super.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new JSONArray(body));
		} catch (JSONException e) {
			return super.getActionResponse(body, header);
		}
	}
}
