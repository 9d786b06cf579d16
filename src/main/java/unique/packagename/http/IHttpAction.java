/*
 * Contract for one HTTP call: its URL, verb, body and per-request headers, and how to turn the
 * reply body and headers into an HttpActionResponse.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IHttpAction {
    enum HttpMethod {GET, POST, PUT}

    int STATUS_UNKNOWN = 999;
    String getUrl();
    HttpActionResponse getActionResponse(String msg, Map<String, String> headers);
    HttpEntity getRequestBody();
    Map<String, String> getHeaders(Context context);
    HttpMethod getHttpMethod();
}
