/*
 * Sends group chat requests as form-encoded POSTs to the group chat endpoint and turns the replies
 * into HttpActionResponse objects. Each subclass supplies a method name and a JSON parameter
 * object, which getRequestBody packs into the "gm" and "pm" form fields. Every request carries
 * HTTP Basic authorization built from the stored user name and password. A JSON reply holding
 * "mid" becomes OK with that message id. A bare number becomes FAIL with that number, and anything
 * else becomes FAIL with code 999.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Base http action class for group chat
 */
public abstract class GroupChatBaseAction implements IHttpAction {

    /**
     * Arguments/tags definition
     */
    protected static final String TAG = "GroupChatAction";
    /**
     * Relative path; getUrl passes it to createUri to get the full address on the current server.
     */
    private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";
    /**
     * Key that getActionResponse reads from a successful JSON reply.
     */
    public static final String MSG_ID_PARAM = "mid";
    public static final String MSG_PARAM = "mb";
    // ************************************************************
    // meta params const
    // ************************************************************
    public static final String GM_PARAM = "gm"; // group chat method
    /**
     * Holds the subclass's JSON parameters serialized to a string, so the form body carries JSON
     * nested inside a single field.
     */
    public static final String PM_PARAM = "pm"; // params
    public static final String ID_PARAM = "id";
    public static final String SUBJECT_PARAM = "gs";

    /**
     * The result of get method depends from the local class implementation
     *
     * @return String
     */
    abstract public String getMethod();

    /**
     * Depends on method.
     *
     * @return JSONObject
     */
    abstract public JSONObject getRequestParams();

    @Override
    public IHttpAction.HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK);
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings settings = VippieApplication.getSettings();
        // Joins the stored user name and password with a colon, so user "a" and password "b" give
        // "a:b", which encodes to "YTpi".
        String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());

        Map<String, String> headers = new HashMap<>();
        // NO_WRAP keeps the encoded value on one line, so the header value has no line breaks.
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + encodedCredentials);

        return headers;
    }

    @Override
    public HttpEntity getRequestBody() {
        HttpEntity entity = null;
        try {
            // Sized for exactly the two fields added below.
            List<NameValuePair> postValues = new ArrayList<>(2);
            postValues.add(new BasicNameValuePair(GM_PARAM, getMethod()));
            // getRequestParams must not return null, or toString throws here.
            postValues.add(new BasicNameValuePair(PM_PARAM, getRequestParams().toString()));
            // If UTF-8 is unsupported, the exception is caught, entity stays null and null is
            // returned.
            entity = new UrlEncodedFormEntity(postValues, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return entity;
    }

    @Override
    public HttpActionResponse getActionResponse(String body, Map<String, String> header) {
        HttpActionResponse actionResponse = null;
        try {
            JSONObject reply = new JSONObject(body);
            // getString throws when "mid" is missing, so a JSON reply without it also goes to the
            // error branch, where parseInt fails on the JSON text and the result is FAIL 999.
            String messageId = reply.getString(MSG_ID_PARAM);
            // The message id is returned as a one-element array.
            actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{messageId});

        } catch (JSONException je) {
            // not a JSON reply: the body may carry a numeric error code
            try {
                // A body of "403" gives FAIL with code 403, while "error" fails to parse and falls
                // through to 999.
                int responseCode = Integer.parseInt(body);
                actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, responseCode);
            } catch (NumberFormatException nfe) {
                actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
        return actionResponse;
    }
}
