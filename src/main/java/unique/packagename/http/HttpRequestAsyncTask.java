package unique.packagename.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs IHttpAction requests in the background and hands the result to onResponseResult on the UI
 * thread; a blocking task shows a progress dialog meanwhile. An action whose URL has no host (the
 * provisioning path) goes to the provisioning server of the settings.
 */
public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

	protected final Context mContext;
	private final boolean mBlocking;
	private ProgressDialog mProgressDialog;

	public HttpRequestAsyncTask(Context context) {
		this(false, context);
	}

	public HttpRequestAsyncTask(boolean blocking, Context context) {
		mBlocking = blocking;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if (mBlocking) {
			mProgressDialog = ProgressDialog.show(mContext, null, mContext.getText(R.string.callback_message_connecting));
		}
	}

	/** one action gives its own response; several give one that holds each of theirs */
	@Override
	protected HttpActionResponse doInBackground(IHttpAction... actions) {
		if (actions.length == 1) {
			return runInSyncMode(actions[0]);
		}
		HttpActionResponse all = new HttpActionResponse();
		for (IHttpAction action : actions) {
			all.add(runInSyncMode(action));
		}
		return all;
	}

	@Override
	protected void onPostExecute(HttpActionResponse result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		onResponseResult(result);
	}

	public void onResponseResult(HttpActionResponse response) {
	}

	/** runs the action on the calling thread */
	public HttpActionResponse runInSyncMode(IHttpAction action) {
		String url = FastPostHttp.fullUrl(action.getUrl());
		Map<String, String> headers = action.getHeaders(mContext);
		if (headers == null) {
			// an action without headers of its own (the reseller and payment calls) goes as the user:
			// Basic with user name and SHA-1 of the password, and the dialer's user agent
			headers = new HashMap<String, String>();
			headers.put("Authorization", "Basic " + Base64.encodeToString(
					ResellerHttpAuthorizationHelper.getResellerAuthorizationString().getBytes(), Base64.NO_WRAP));
			headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		}
		try {
			return parseResponse(url, action, FastPostHttp.send(action.getHttpMethod().name(), url, headers,
					action.getRequestBody()));
		} catch (IOException | RuntimeException e) {
			Log.e("HttpRequestAsyncTask: " + url + " failed", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.toString(), e);
		}
	}

	/** a 200 reply goes to the action to read; any other is a failure carrying its status */
	protected HttpActionResponse parseResponse(String baseUrl, IHttpAction action, HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, statusCode);
		}
		// header names are case-insensitive: a reply's "Content-range" is read as "Content-Range"
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Header header : response.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		return action.getActionResponse(body, headers);
	}
}
