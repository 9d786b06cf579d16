/*
 * Adds an Authorization header built from the stored user name and password to every request,
 * through the base class's addHeaders hook. It also offers calls that return the whole
 * FullResponse. The form variant encodes as UTF-8 and passes to the entity variant; both catch
 * IOException and give an empty response. requestWithEntity lets the exception through and returns
 * only the body.
 */
package unique.packagename.http;

import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;

/**
 * FastPostHttp signed in as the user: HTTP Basic with the user name and password of the settings.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	@Override
	protected void addHeaders(Map<String, String> headers) {
		Settings settings = VippieApplication.getSettings();
		// The settings are read on each request, so a changed password applies from the next call
		// on.
		headers.put("Authorization", "Basic " + Base64.encodeToString(
				String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
	}

	public FullResponse requestFullResponse(List<NameValuePair> params, String url, List<FastPostHttpHeader> headers) {
		try {
			return requestFullResponse(new UrlEncodedFormEntity(params, "UTF-8"), url, headers);
		} catch (IOException e) {
			// Reached only when encoding the form fails, and without logging; network errors are
			// caught in the entity variant.
			return FullResponse.getEmptyResponse();
		}
	}

	/** the whole reply; an empty one when the request failed */
	public FullResponse requestFullResponse(HttpEntity entity, String url, List<FastPostHttpHeader> headers) {
		try {
			return execute(entity, url, headers);
		} catch (IOException e) {
			Log.e("FastPostHttpUserAuth: request to " + url + " failed", e);
			return FullResponse.getEmptyResponse();
		}
	}

	public String requestWithEntity(StringEntity entity, String url) throws IOException {
		return execute(entity, url, null).response;
	}
}
