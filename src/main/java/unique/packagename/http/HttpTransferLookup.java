/*
 * Builds an authenticated POST for the MobileTopUp.Lookup method, whose JSON body holds only a
 * number. As with the Do action, credentials go in a Basic Authorization header, and
 * setRequestBody must be called before the body is read. The reply is parsed as JSON and judged OK
 * or FAIL by whether its text mentions "error".
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class HttpTransferLookup implements IHttpAction {

    private final String METHOD = "MobileTopUp.Lookup";
    private StringEntity mRequestBody;
    
    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String user = settings.getUserName();
        String password = settings.getPassword();

        String credentials = String.format("%s:%s", user, password);
        String basicAuthorization = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
        headers.put("Authorization", basicAuthorization);
        return headers;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
    
    /**
     * Uses only bodyParams[0], giving
     * {"id":1,"method":"MobileTopUp.Lookup","params":{"number":...}}. An empty array throws, which
     * is logged and leaves the previous body unchanged.
     */
    public void setRequestBody(String[] bodyParams) {
        StringEntity params;
        try {
            String number = bodyParams[0];
            JSONObject mainObj = new JSONObject();
            JSONObject paramsObj = new JSONObject();
            mainObj.put("id", 1);
            mainObj.put("method", METHOD);

            paramsObj.put("number", number);

            mainObj.put("params", paramsObj);
            params = new StringEntity(mainObj.toString());
            mRequestBody = params;
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        HttpActionResponse response;
        JSONObject obj;
        try {
            // Non-JSON bodies go to getErrorResponse and yield FAIL with the exception attached.
            obj = new JSONObject(responseBody);
            // The test is a substring search on the raw text, so "error" anywhere, in a key or a
            // value, gives FAIL. Both outcomes return the re-serialised JSON as the single result;
            // e.g. {"error":{"code":1}} becomes FAIL with that text.
            if (!responseBody.contains("error")) {
                response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{obj.toString()});
            } else {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[]{obj.toString()});
            }
            return response;
        } catch (JSONException e) {
            return getErrorResponse(e);
        }
    }
    
    private static HttpActionResponse getErrorResponse(JSONException e) {
        Log.e("HTTP: Problem with parsing json reqest", e);
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
    }

    @Override
    public StringEntity getRequestBody() {
        return mRequestBody;
    }
}
