/*
 * Marks a list of ids as read on the server and turns the server's reply into a result. getUrl
 * builds the address from a fixed path through the application's server provider. getRequestBody
 * sends a POST form with cm=setRead and pm holding a JSON object whose "id" key lists the ids.
 * getHeaders adds HTTP Basic authorization taken from the stored user name and password.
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
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class MarkAsReadHttpAction implements IHttpAction {
    private static final String TAG = "MarkAsReadHttpAction";
    private static final String URL = "/ch.ashx";
    private static final String CM_PARAM = "cm";
    private static final String PM_PARAM = "pm";
    private static final String SET_READ = "setRead";
    private static final String ID_PARAM = "id";
    /**
     * Kept as passed in and only read when the body is built; it must be non-null by then, because
     * the loop over it is not guarded.
     */
    private List<String> mIds;

    public MarkAsReadHttpAction(List<String> ids) {
        mIds = ids;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(URL);
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> parameters) {
        HttpActionResponse ret;
        String OK = "200";

        // Exactly "200" gives OK with no payload. Any other three-character reply is parsed as a
        // numeric code, so "404" gives FAIL with 404. Any other length is passed through as the
        // FAIL payload text.
        if (OK.equals(response)) {
            ret = new HttpActionResponse(HttpActionResponse.Status.OK, null);
        } else if (response.length() == 3) {
            ret = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
        } else {
            ret = new HttpActionResponse(HttpActionResponse.Status.FAIL, response);
        }

        return ret;
    }

    @Override
    public StringEntity getRequestBody() {
        // Stays null if building the JSON or encoding the form fails; the exception is only
        // logged, so callers receive a null body.
        UrlEncodedFormEntity ret = null;

        JSONObject pm = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (String id : mIds) {
                ids.put(id);
            }

            pm.put(ID_PARAM, ids);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
            nvps.add(new BasicNameValuePair(CM_PARAM, SET_READ));
            // For ids "a" and "b", pm is {"id":["a","b"]}, which is then form-encoded next to
            // cm=setRead.
            nvps.add(new BasicNameValuePair(PM_PARAM, pm.toString()));
            ret = new UrlEncodedFormEntity(nvps);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }

        return ret;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> ret = new HashMap<String, String>();

        Settings settings = VippieApplication.getSettings();
        // Base64 of "user:password"; NO_WRAP keeps a line break out of the header value.
        ret.put("Authorization",
                "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));

        return ret;
    }

}
