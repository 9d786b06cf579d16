/*
 * Posts to the block endpoint on the web API host, signed with HTTP Basic from the stored user
 * name and password. The form carries its single field only when a login was given. The reply is
 * sorted three ways: a body opening with "{" passes through as OK, a three-character body becomes
 * FAIL with its parsed number, and anything else becomes FAIL with the raw text.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;

/**
 * Blocks ("b") or unblocks ("u") an app user on the server, or with no login only asks for the
 * block list. The reply is the user's block list as JSON {"in":[logins]}, handed on as the
 * response object.
 */
public class BlockHttpAction implements IHttpAction {
	private static final String TAG = "BlockHttpAction";
	private static final String URL = "/block.ashx";

	private final boolean mBlock;
	private final String mLogin;

	/**
	 * A null login leaves the form empty, so whatever block says, the call only fetches the block
	 * list.
	 */
	public BlockHttpAction(boolean block, String login) {
		mBlock = block;
		mLogin = login;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL);
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
		// Only the first character is checked; the JSON itself is not parsed here.
		if (response != null && response.startsWith("{")) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, (Object) response);
		}
		if (response != null && response.length() == 3) {
			// Example: a body of "403" gives FAIL carrying the number 403.
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) response);
	}

	@Override
	public UrlEncodedFormEntity getRequestBody() {
		// Capacity 1, as the form holds at most one field.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
		if (mLogin != null) {
			nvps.add(new BasicNameValuePair(mBlock ? "b" : "u", mLogin));
		}
		try {
			return new UrlEncodedFormEntity(nvps);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
			// When the form cannot be encoded, the body returned is null.
			return null;
		}
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> ret = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		// Credentials go as user:password in Base64 with NO_WRAP, since a line break would split
		// the header value.
		ret.put("Authorization", "Basic " + Base64.encodeToString(
				String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
		return ret;
	}
}
