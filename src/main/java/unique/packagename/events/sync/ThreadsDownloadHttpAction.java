/*
 * Fetches per-thread flag data with a GET request. The caller's last modification date is sent as
 * the standard If-Modified-Since header. A usable reply body is a JSON array of objects, each
 * turned into a ThreadData and keyed by its number in the map the response carries. Short or
 * unparsable bodies produce a FAIL response.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.IHttpAction.HttpMethod;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

class ThreadsDownloadHttpAction implements IHttpAction{

	private static final String TAG = "ThreadsDownloadHttpA";
	private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";
	/**
	 * Sent unchanged as the If-Modified-Since header value.
	 */
	private String lastModDate;
	
	public ThreadsDownloadHttpAction(String lastModDate) {
		this.lastModDate = lastModDate;
	}
	
	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("v2/history/events/flags/threads");
	}

	@Override
	public HttpActionResponse getActionResponse(String entity, Map<String, String> headers) {
		
		try {
			// Bodies of two characters or fewer, such as an empty array "[]", are not parsed and
			// fall through to the failure result below.
			if(entity.length() > 2){
				JSONArray array = new JSONArray(entity);
				int len = array.length();
				Map<String, ThreadData> map = new HashMap<String, ThreadData>();
				
				for(int i =0; i<len; i++){
					ThreadData data = new ThreadData(array.getJSONObject(i));
					// If two entries share a number, the later one replaces the earlier one in the
					// map.
					map.put(data.getNumber(), data);
				}
				
				// The reply headers are passed through alongside the parsed map.
				HttpActionResponse actionResponse = new HttpActionResponse(Status.OK, headers, null, map);
				return actionResponse;
			}
			
		} catch (JSONException e){
			// Malformed JSON, or an array element that is not an object, stops parsing and returns
			// a failure that wraps the parse error.
			return new HttpActionResponse(Status.FAIL, "Failed to fetch data", new IllegalArgumentException(e));
		}
		
		// Reached for short bodies.
		return new HttpActionResponse(Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
	}

	@Override
	public HttpEntity getRequestBody() {
		// A GET request sends no body.
		return null;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public Map<String, String> getHeaders(Context cxt) {
		Map<String, String> headers = new HashMap<String, String>();
		
		//Authorization
        Settings settings = VippieApplication.getSettings();
        String combinedLogin = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		String encodedLogin = Base64.encodeToString(combinedLogin.getBytes(), Base64.NO_WRAP);
		
		headers.put("Authorization", "Basic "+encodedLogin);
		headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
		return headers;
	}

}
