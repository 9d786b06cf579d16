package unique.packagename.http;

import com.jalvatra.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/**
 * Blocking HTTP POST of a form (or any entity) to the web API; the reply body comes back as text.
 */
public class FastPostHttp {

	private static final int TIMEOUT = 30 * 1000;

	/** the reply: body, HTTP status and the Date / Expires headers */
	public static class FullResponse {
		public String response;
		public int httpResponse;
		public String date;
		public String expires;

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
			return execute(createRequest(url), new UrlEncodedFormEntity(params, "UTF-8"), null).response;
		} catch (IOException e) {
			Log.e("FastPostHttp: request to " + url + " failed", e);
			return "";
		}
	}

	protected HttpRequestBase createRequest(String url) {
		return new HttpPost(url);
	}

	/** adds the headers every request of this kind carries */
	protected void addHeaders(HttpRequestBase request) {
	}

	FullResponse execute(HttpRequestBase request, HttpEntity entity, List<FastPostHttpHeader> headers) throws IOException {
		request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
		if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		addHeaders(request);
		if (headers != null) {
			for (FastPostHttpHeader header : headers) {
				request.setHeader(header.name, header.value);
			}
		}
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(request);
			FullResponse result = new FullResponse();
			result.httpResponse = response.getStatusLine().getStatusCode();
			result.response = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			result.date = value(response.getFirstHeader("Date"));
			result.expires = value(response.getFirstHeader("Expires"));
			return result;
		} finally {
			client.close();
		}
	}

	private static String value(Header header) {
		return header == null ? null : header.getValue();
	}
}
