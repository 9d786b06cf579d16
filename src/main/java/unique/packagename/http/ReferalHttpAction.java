/*
 * Sends a POST whose body must be set beforehand with setRequestBody, and reads the reply as a
 * JSON array of strings. getUrl returns an empty string and getHeaders returns null, so no extra
 * headers are added. If getRequestBody is called before setRequestBody, it returns null.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class ReferalHttpAction implements IHttpAction {

    private StringEntity mRequestBody;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        return "";
    }

    /**
     * Only requestData[0] is used, so the array needs at least one element. It is URL-encoded as
     * UTF-8, so "a b" gives the body "sm=referral&pm=a+b". On an encoding failure, the earlier
     * body, or null, is kept.
     */
    public void setRequestBody(String[] requestData) {
        try {
            String param = String.format("sm=referral&pm=%s", URLEncoder.encode(requestData[0], "UTF-8"));
            mRequestBody = new StringEntity(param);
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }
    }

    @Override
    public StringEntity getRequestBody() {
        return mRequestBody;
    }

    @Override
    public Map<String, String> getHeaders(Context contetx) {
        return null;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> parameters) {
        HttpActionResponse httpActionResponse = null;
        try {
            // The reply ["x","y"] gives an OK result carrying {"x","y"}. A reply that is not a
            // JSON array becomes FAIL through getErrorResponse.
            JSONArray array = new JSONArray(responseBody);
            String[] contacts = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                contacts[i] = array.getString(i);
            }

            httpActionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, contacts);
        } catch (JSONException e) {
            httpActionResponse = getErrorResponse(e);
        }

        return httpActionResponse;
    }

    /**
     * Logs the parse error and wraps it in a FAIL result with a fixed message.
     */
    private static HttpActionResponse getErrorResponse(JSONException e) {
        Log.e("HTTP: Problem with parsing json reqest", e);
        HttpActionResponse httpActionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
        return httpActionResponse;
    }
}
