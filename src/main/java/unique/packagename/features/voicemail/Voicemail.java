/*
 * Reads and writes a user's voicemail mode and notification email on a web service. It posts the
 * stored login and password to the vm.ashx endpoint with FastPostHttp. Sending adds the mode and
 * email fields. A request with only the credentials returns the current settings as JSON, and
 * retrieveVoicemailSettings parses that JSON into a Settings object. An empty email and the "NULL"
 * sentinel are converted in both directions.
 */
package unique.packagename.features.voicemail;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

public class Voicemail {

	/**
	 * Values of Settings.mode, sent under the "vm" field.
	 */
	public static final String VOICEMAIL_DISABLED = "-1";
	public static final String VOICEMAIL_AUDIO = "0";
	public static final String VOICEMAIL_VIDEO = "1";
	public static final String VOICEMAIL_VS_METHOD = "/vm.ashx";
	public static final String VOICEMAIL_EMAIL_PART = "em";
	public static final String VOICEMAIL_MODE_PART = "vm";
	public static final String VOICEMAIL_EMAIL_NONE = "NULL";

	/**
	 * Returns true only when the service replies with the exact body "200"; any other reply or any
	 * exception gives false.
	 */
	public static boolean sendVoicemailSettings(Settings settings) {

		String email;
        AndroidSettings appSettings = VippieApplication.getSettings();
		List<NameValuePair> values = new ArrayList<>(4);

		email = settings.email;
		values.add(new BasicNameValuePair("l", appSettings.getUserName()));
		values.add(new BasicNameValuePair("p", appSettings.getPassword()));
		values.add(new BasicNameValuePair(VOICEMAIL_MODE_PART, settings.mode));
		// The service has no empty value, so a blank email is sent as "NULL";
		// retrieveVoicemailSettings maps "NULL" back to "".
		if(email.equals(""))
			values.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, VOICEMAIL_EMAIL_NONE));
		else
			values.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, email));

		FastPostHttp h = new FastPostHttp();
        boolean send = false;
        try{
            String nativeResponse = h.request(values,
                    VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
            send = "200".equals(nativeResponse);
        } catch (Exception e) {
            Log.e("Error setting voicemail attachmend send email ", e);
        }

        return send;
	}

	// null means the request failed
	public static String requestVoicemailSettings() {

		AndroidSettings appSettings = VippieApplication.getSettings();

		List<NameValuePair> values = new ArrayList<>(2);

		values.add(new BasicNameValuePair("l", appSettings.getUserName()));
		values.add(new BasicNameValuePair("p", appSettings.getPassword()));
		FastPostHttp h = new FastPostHttp();
        String nativeResponse = null;
		try {
			nativeResponse = h.request(values, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nativeResponse;
	}

	/**
	 * Returns null when the request failed or when the JSON lacks either the "em" or the "vm" key,
	 * since getString throws for a missing key.
	 */
	public static Voicemail.Settings retrieveVoicemailSettings() {
        Voicemail.Settings vsettings = null;
        String response = Voicemail.requestVoicemailSettings();
        Log.v("Voicemail response: " + response);
        if(response != null) {
            try {
                JSONObject resp = new JSONObject(response);
                vsettings = new Voicemail.Settings ();
                String email = resp.getString(Voicemail.VOICEMAIL_EMAIL_PART);
                if(! Voicemail.VOICEMAIL_EMAIL_NONE.equals(email))
                    vsettings.email = email;
                else
                    vsettings.email = "";
                vsettings.mode = resp.getString(Voicemail.VOICEMAIL_MODE_PART);
            } catch (Exception e) {
                Log.e("MainVoicemailActivity: problem parsing response", e);
                vsettings = null;
            }
        }
        return vsettings;
    }

	/**
	 * Normalises an email for display: a null Settings, a null email or the "NULL" sentinel all
	 * become "".
	 */
	protected String Email(Settings settings) {
        String email = "";
        if(settings != null) {
            email = settings.email;
            if(email == null || Voicemail.VOICEMAIL_EMAIL_NONE.equals(email))
                email = "";
        }
        return email;
    }

	public static class Settings {

		public String email;
		public String mode;

		/**
		 * Two Settings are equal when their mode and email strings match; the same instance
		 * returns early.
		 */
		public boolean equals(Object o) {

			if (o instanceof Settings) {

				// Are objects referencing to the same object?
				if (o == this)
					return true;

				Settings s = (Settings) o;
				return (s.mode.equals(mode) && s.email.equals(email));

			}
			return false;
		}

		public String toString() {
			return String.format("mode(%s) email(%s)", mode, email);
		}

	}
}
