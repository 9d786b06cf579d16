/*
 * Base HTTP action for the event sync endpoint. It POSTs a form with the method name under cm and
 * optional JSON parameters under pm. The request is authenticated by a Basic header built from the
 * stored user name and password. The response handler maps a literal 200 body to success with no
 * values, any body longer than three characters to success carrying that body, and anything else
 * to failure.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.IHttpAction.HttpMethod;

public class EventsHttpAction implements IHttpAction {
	public static final String TAG = "EventsHttpAction";

	// request form fields
	private static final String METHOD = "cm";
	private static final String PARAMS = "pm";

	// parameters
	public static final String P_ID = "id";

	// methods
	public static final String METHOD_DELETE = "delRecord";
	public static final String METHOD_SETREAD = "setRead";
	public static final String METHOD_MARK_AS_DOWNLOADED = "setDownloaded";
	
	public static final String P_RESOURCE = "rs";
	public static final String P_FIRSTID = "fid";

	/**
	 * Sent as the cm form field and fixed for the life of the instance.
	 */
	private final String mMethod;
	/**
	 * May be null, in which case no pm field is sent.
	 */
	private final JSONObject mParams;

	public EventsHttpAction(String method, JSONObject data) {
		mMethod = method;
		mParams = data;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/ch.ashx");
	}

	@Override
	public HttpActionResponse getActionResponse(String response,
			Map<String, String> headers) {
		// Response must not be null, since length() is called on it. Example: "200" gives OK with
		// an empty array, "abcd" gives OK with {"abcd"}, and "ok" or "" gives FAIL carrying the
		// body.
		if ("200".equals(response)) {
			return new HttpActionResponse(Status.OK, new String[] {});
		}
		if (response.length() > 3) {
			return new HttpActionResponse(Status.OK, new String[] { response });
		}

		return new HttpActionResponse(Status.FAIL, new String[] { response });
	}

	@Override
	public StringEntity getRequestBody() {
		try {
			// Capacity 2 covers the cm field and the optional pm field.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(METHOD, mMethod));
			if (mParams != null) {
				nameValuePairs.add(new BasicNameValuePair(PARAMS, mParams.toString()));
			}
			// Field names and values are URL-encoded as UTF-8.
			return new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// on this case string entity is never created
			return null;
		}
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		// A new map is built on each call, so subclasses such as the download action can add their
		// own headers to it.
		Map<String, String> headersMap = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();

		// Authorization header
		String authenticationMask = "%s:%s";
		// Credentials are joined as user:password and then Base64-encoded without line breaks, as
		// HTTP Basic authentication expects. getBytes uses the platform default charset.
		String authenticationString = String.format(authenticationMask, settings.getUserName(),
				settings.getPassword());
		String base64 = Base64.encodeToString(authenticationString.getBytes(),
				Base64.NO_WRAP);
		String authorizationMask = "Basic %s";
		String authorization = String.format(authorizationMask, base64);

		headersMap.put("Authorization", authorization);
		return headersMap;
	}

}
