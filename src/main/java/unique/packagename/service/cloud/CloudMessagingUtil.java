/*
 * Sends the device push token to the API server as a form post on a new thread, or sends the
 * literal NULL in its place to unregister. The worker posts the login, password, token, a type and
 * a provider field to the pn.ashx path. It treats a response of exactly 200 as success and then
 * saves the sent value in settings. It finally reports the outcome to an optional listener from
 * that same worker thread.
 */
package unique.packagename.service.cloud;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;

public class CloudMessagingUtil {

    final static String TAG = "CloudMessaging";
    
    public static void sendCloudTokenToAPIServer (boolean doRegister, CloudMessagingRegistrationListener listener) {
        final String token;
        // The token is read on the caller's thread before the worker starts.
        if (doRegister) {
            token = FirebaseInstanceId.getInstance().getToken();
        } else {
            token = "NULL";
        }
        new Thread(new Runnable() {
            @Override
            public void run () {
                boolean isSent = sendRegistrationToServer(token);
                notifyRegistrationListener(isSent, listener, doRegister);
            }
        }).start();
    }

    public static void sendCloudTokenToAPIServer (boolean doRegister) {
        sendCloudTokenToAPIServer(doRegister, null);
    }

    /**
     * Does nothing without a listener. On success, doRegister picks onRegistered or
     * onUnRegistered; on failure, onFailed is called whichever action was requested.
     */
    static void notifyRegistrationListener (boolean isSent, CloudMessagingRegistrationListener listener, boolean doRegister) {
        if (listener != null) {
            if (isSent) {
                if (doRegister)
                    listener.onRegistered();
                else
                    listener.onUnRegistered();
            } else {
                listener.onFailed();
            }
        }
    }

    static boolean sendRegistrationToServer (String token) {
        final List<NameValuePair> queryParams = new ArrayList<>(2);
        final Settings settings = VippieApplication.getSettings();

        queryParams.add(new BasicNameValuePair("l", settings.getUserName()));
        queryParams.add(new BasicNameValuePair("p", settings.getPassword()));
        queryParams.add(new BasicNameValuePair("dt", token));
        queryParams.add(new BasicNameValuePair("t", "p")); //p -push
        queryParams.add(new BasicNameValuePair("pp", "fcm")); 

        boolean isSent = false;
        FastPostHttp httpPoster = new FastPostHttp();

        try {
            String response = httpPoster.request(queryParams, VippieApplication.getWAServersProvider().createUri("/pn.ashx"));
            // Success needs the body to equal 200 exactly. A null response throws here, is caught
            // below and counts as failure.
            isSent = response.equals("200");

            if (isSent) {
                SettingsEditor editor = VippieApplication.getSettings().getEditor();
                // After a successful unregister, the stored push id becomes the string NULL.
                editor.get("settings_key_push_reg_id").setValue(token);
                editor.commit();
            }
            Log.i(TAG, "Response: " + response);
        } catch (Exception e) {
            Log.e(TAG, "Error registering for push ", e);
        }
        return isSent;
    }
}
