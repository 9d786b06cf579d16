/*
 * HTTP action that fetches the account for a provisioning code with a GET request and stores the
 * result. The code goes into the request path, no body is sent, and device headers identify the
 * client. getActionResponse parses the response's account object and writes user name, password
 * and server URL to settings. It then sets the profile login, resets the server list provider and
 * returns OK with login and password in that order. A JSON failure becomes AUTH_FAIL.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.VersionManager;

public class ProvisioningAction implements IHttpAction {

    /**
     * logging TAGs
     */
    private static final String TAG = "ProvisioningAction";
    private String provisioning;

    public ProvisioningAction(String provisioning) {
        this.provisioning = provisioning;
    }

    @Override
    public String getUrl() {
        // A code of abc123 gives /ps/get/p1/abc123.xml, with the string inserted as typed.
        return String.format("/ps/get/p1/%s.xml", provisioning);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseString, Map<String, String> responseHeaders) {
        HttpActionResponse result;

        try {
            JSONObject jsonObj = new JSONObject(responseString).getJSONObject("account");

            // optString does not throw when emcd is missing, whereas a missing username or
            // password throws and takes the AUTH_FAIL path.
            final String emc = jsonObj.optString("emcd");
            final String login = jsonObj.getString("username");
            final String passwd = jsonObj.getString("password");

            SettingsEditor editor = VippieApplication.getSettings().getEditor();
            editor.setSetting("settings_key_user_name", login);
            editor.setSetting("settings_key_password", passwd);
            editor.setSetting("web_server_url", emc);
            editor.commit();

            MyProfileProvider.getProfile().edit().setLogin(login).commit();

            // Runs after the commit, so the provider is reset once the new web server URL is
            // stored.
            VippieApplication.getWAServersProvider().reset();

            // The order matters: ProvisioningFragment reads index 0 as the login and index 1 as
            // the password.
            result = new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { login, passwd });

        } catch (JSONException e) {
            Log.e(TAG, "", e);
            result = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, "Provisioning failed", e);
        }

        return result;
    }

    @Override
    public StringEntity getRequestBody() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        String deviceId = DeviceId.getDeviceIdSipInstanceLikeFormat();
        headers.put("Vs-Device-Uuid", deviceId);
        headers.put("Vs-Device-Model", VersionManager.getModel());
        headers.put("Vs-Device-Name", VersionManager.getManufacturer());
        headers.put("Vs-Os-Family", "Android");
        headers.put("Vs-Os-Version", VersionManager.getPlatformVersion());
        headers.put("Vs-Os-Locale", "");
        return headers;
    }
}
