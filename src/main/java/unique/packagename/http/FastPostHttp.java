/*
 * Sends one HTTP request over HttpURLConnection and wraps the reply in an Apache HttpResponse, so
 * that callers read the status, headers and body in the usual way. request encodes a form as UTF-8
 * and goes through execute. execute merges the subclass's fixed headers with the per-call extras,
 * sends to the full URL, and copies the status, body, Date and Expires into a FullResponse.
 * Subclasses change the verb through method and the headers through addHeaders.
 * HttpRequestAsyncTask calls send and fullUrl directly.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Blocking HTTP POST of a form (or any entity) to the web API; the reply body comes back as text.
 */
public class FastPostHttp {

	/**
	 * Thirty seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/** the reply: body, HTTP status and the Date / Expires headers */
	public static class FullResponse {
		public String response;
		public int httpResponse;
		public String date;
		public String expires;

		/**
		 * Only the body is set: the status stays 0, which no real HTTP reply has, and date and
		 * expires stay null.
		 */
		public static FullResponse getEmptyResponse() {
			FullResponse empty = new FullResponse();
			empty.response = "";
			return empty;
		}

		@Override
		public String toString() {
			return httpResponse + " " + response;
		}
	}

	/** posts the form; the reply body, or "" when the request failed */
	public String request(List<NameValuePair> params, String url) {
		try {
			// Any IOException, from encoding, connecting or reading, ends in "", so an empty
			// string is also what a failed call returns.
			return execute(new UrlEncodedFormEntity(params, "UTF-8"), url, null).response;
		} catch (IOException e) {
			Log.e("FastPostHttp: request to " + url + " failed", e);
			return "";
		}
	}

	protected String method() {
		return "POST";
	}

	/** adds the headers every request of this kind carries */
	protected void addHeaders(Map<String, String> headers) {
	}

	FullResponse execute(HttpEntity entity, String url, List<FastPostHttpHeader> extraHeaders) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		// Fixed headers go in first and the extras after, so an extra with the same name replaces
		// the fixed one.
		addHeaders(headers);
		if (extraHeaders != null) {
			for (FastPostHttpHeader header : extraHeaders) {
				headers.put(header.name, header.value);
			}
		}
		HttpResponse response = send(method(), fullUrl(url), headers, entity);
		FullResponse result = new FullResponse();
		result.httpResponse = response.getStatusLine().getStatusCode();
		// The body is decoded as UTF-8 whatever charset the reply declares.
		result.response = EntityUtils.toString(response.getEntity(), "UTF-8");
		result.date = value(response.getFirstHeader("Date"));
		result.expires = value(response.getFirstHeader("Expires"));
		return result;
	}

	private static String value(Header header) {
		return header == null ? null : header.getValue();
	}

	/** a URL without a scheme (the provisioning path, or an empty one) goes to the provisioning server of the settings */
	static String fullUrl(String url) {
		// Any URL starting with "http" (https too) is kept unchanged; "/path" becomes the
		// provisioning server setting followed by "/path".
		if (url.startsWith("http")) {
			return url;
		}
		return VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_PROVISIONING_SERVER_URL).getValue() + url;
	}

	/** sends one request (the entity only with POST and PUT) and reads the whole reply */
	static HttpResponse send(String method, String url, Map<String, String> headers, HttpEntity entity) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// On HttpURLConnection, setDoOutput turns a GET into a POST, so a body is written only
			// for verbs that carry one; an entity passed with DELETE is dropped.
			if (entity != null && ("POST".equals(method) || "PUT".equals(method))) {
				connection.setDoOutput(true);
				if (entity.getContentType() != null) {
					// The entity's own content type is used, e.g.
					// application/x-www-form-urlencoded for a form.
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			// For a status of 400 and up, getInputStream throws, so the error stream is read
			// instead and error replies still return their body.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// getErrorStream can return null when there is no body, which leaves the body empty.
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status,
					connection.getResponseMessage()));
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The status line comes back under a null key and is skipped; for a repeated
				// header only its first value is kept.
				if (header.getKey() != null) {
					response.addHeader(header.getKey(), header.getValue().get(0));
				}
			}
			// The body is buffered in memory so that the connection can be closed in finally while
			// callers still read the entity.
			response.setEntity(new ByteArrayEntity(body.toByteArray()));
			return response;
		} finally {
			// Runs on every path, including a failure part-way through.
			connection.disconnect();
		}
	}
}
