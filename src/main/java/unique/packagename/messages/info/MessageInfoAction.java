/*
 * Describes the POST request that asks the server for one message's delivery info, and turns the
 * reply into an HttpActionResponse. Its interface methods supply the URL, method, headers and body
 * that HttpRequestAsyncTask sends. getActionResponse parses the reply text. The body is a form
 * whose "cm" field names the call and whose "pm" field holds JSON with the message id and
 * receiver. The headers carry Basic credentials taken from the settings.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.IHttpAction.HttpMethod;

class MessageInfoAction implements IHttpAction {
	private static final String TAG = MessageInfoAction.class.getSimpleName();

	final EventDetailsDataFragment fragment;
	private final String messageId;
	private final String receiver;

	private static final String MESSAGE_DETAILS_LINK = "/history";

	private static final String METHOD = "cm";
	private static final String PARAMETERS = "pm";
	private static final String MSG_ID_PARAM = "mid";
	private static final String RS_PARAM = "rs";

	/**
	 * messageId is sent under "mid" and receiver under "rs". The fragment is handed to each
	 * MessageInfoResponse built from a reply.
	 */
	MessageInfoAction(EventDetailsDataFragment fragment, String messageId, String receiver) {
		this.fragment = fragment;
		this.messageId = messageId;
		this.receiver = receiver;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(MESSAGE_DETAILS_LINK);
	}

	@Override
	public HttpActionResponse getActionResponse(String data, Map<String, String> headers) {
		// A JSON object reply gives OK with the parsed response. A JSON error or a date
		// ParseException falls back to reading the reply as a bare integer.
		try {
			final JSONObject json = new JSONObject(data);
			final MessageInfoResponse response = new MessageInfoResponse(fragment, json);

			return new HttpActionResponse(HttpActionResponse.Status.OK, response);
		} catch (ParseException | JSONException e) {
			final int result;
			try {
				// For example, the reply "42" fails as JSON, parses as 42 and gives FAIL with 42.
				// Text that is neither, such as an HTML page, gives FAIL with 999.
				result = Integer.parseInt(data);
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, result);
			} catch (NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}

	@Override
	public HttpEntity getRequestBody() {

		UrlEncodedFormEntity result = null;

		try {
			final List<NameValuePair> params = new ArrayList<>(2);
			params.add(new BasicNameValuePair(METHOD, "getMessageInfo"));
			JSONObject obj = getRequestParams();
			params.add(new BasicNameValuePair(PARAMETERS, obj.toString()));
			// The form is encoded as UTF-8, e.g. cm=getMessageInfo&pm= followed by the
			// percent-escaped JSON.
			result = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException | JSONException e) {
			// no request body is sent in this case
			result = null;
		}
		return result;
	}

	private JSONObject getRequestParams() throws JSONException {
		JSONObject params = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null id or receiver is left out
		// of the JSON instead of being sent as null.
		params.put(MSG_ID_PARAM, messageId);
		params.put(RS_PARAM, receiver);
		return params;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		final Map<String, String> map = new HashMap<>();

		final Settings settings = VippieApplication.getSettings();

		// The credentials are joined as "user:password", turned into bytes with the platform
		// default charset and Base64-encoded with NO_WRAP, so the header value has no line breaks.
		map.put("Authorization", "Basic " + Base64.encodeToString(
				String.format("%s:%s", settings.getUserName(), settings.getPassword()
				).getBytes(), Base64.NO_WRAP));


		return map;
	}
}
