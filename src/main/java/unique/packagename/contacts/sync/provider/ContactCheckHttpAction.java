/*
 * Describes the poll that asks the server whether the result of an earlier contacts upload,
 * identified by a token, is ready. The request is a UTF-8 form POST to the server's contacts
 * endpoint. It carries the login and password from settings, the token and the check command. The
 * reply is turned into an HttpActionResponse that holds either a list of ADD and DEL deltas or a
 * failure with a numeric code.
 */
package unique.packagename.contacts.sync.provider;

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
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

class ContactCheckHttpAction implements IHttpAction
{
	//url
	private static final String URL_SUFIX = "/contacts.ashx";

	//cmd
	private static final String METHOD_CHECK_TOKEN = "check";

	//http static
	private static final String TAG = "ContactUploadHttpAction";

	//http data params
	private String token;

	ContactCheckHttpAction(String token)
	{
		this.token = token;
	}
	
	@Override
	public String getUrl()
	{
		return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
	}

	@Override
	public StringEntity getRequestBody()
	{
		StringEntity params = null;
		try
		{
			Settings settings = VippieApplication.getSettings();
			List<NameValuePair> post = new ArrayList<NameValuePair>(4);
			post.add(new BasicNameValuePair("l", settings.getUserName()));
			post.add(new BasicNameValuePair("p", settings.getPassword()));
			post.add(new BasicNameValuePair("cl", token));
			post.add(new BasicNameValuePair("sm", METHOD_CHECK_TOKEN));
			params = new UrlEncodedFormEntity(post, HTTP.UTF_8);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return params;
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		Map<String, String> headers = new HashMap<String, String>();
		// The header value is a fixed credential string Base64-encoded with NO_WRAP, which keeps
		// line breaks out of the header.
		headers.put("Authorization", "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP));
		return headers;
	}

	@Override
	public HttpActionResponse getActionResponse(String httpResponse, Map<String, String> headers)
	{
		HttpActionResponse result;
		// A reply longer than three characters is read as JSON, "{}" means no changes, and any
		// other short reply is a status code. E.g. "454" gives FAIL with 454, which the caller
		// treats as pending. A non-numeric short reply gives 999, and invalid JSON gives 996.
		if (httpResponse.length() > 3)
		{
			try
			{
				result = new HttpActionResponse(HttpActionResponse.Status.OK, parseJSonResponse(httpResponse));
			}
			catch (JSONException e)
			{
				Log.e(TAG, "", e);
				result = new HttpActionResponse(HttpActionResponse.Status.FAIL, 996);
			}
		}
		else if (httpResponse.equals("{}"))
		{
			result = new HttpActionResponse(HttpActionResponse.Status.OK, new ArrayList<PhoneDelta>());
		}
		else
		{
			try
			{
				result = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(httpResponse));
			}
			catch (NumberFormatException e)
			{
				result = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
		return result;
	}

	private List<PhoneDelta> parseJSonResponse(String httpResponse) throws JSONException
	{
		List<PhoneDelta> phoneDeltas = new ArrayList<PhoneDelta>();

		// Both keys are optional, and ADD deltas are placed before DEL deltas in the list, so they
		// are applied in that order.
		JSONObject addJson = new JSONObject(httpResponse).optJSONObject("add");
		if (addJson != null)
		{
			phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(PhoneDelta.Type.ADD, addJson));
		}

		JSONObject delJson = new JSONObject(httpResponse).optJSONObject("del");
		if (delJson != null)
		{
			phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(PhoneDelta.Type.DEL, delJson));
		}

		return phoneDeltas;
	}
}
