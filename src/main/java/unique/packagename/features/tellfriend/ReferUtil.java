/*
 * Builds shareable links that encode the user's name and a number, and reports once which user
 * referred this install. checkRefering takes the referrer from the launching activity's intent. It
 * uses the host of a referrer-scheme URI as the referring username and packs that with the device
 * id, registration number and country code into JSON. The JSON is sent through
 * FinalizeReferAction, whose response sets the referred flag that ends further checks.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class ReferUtil {
    private static final String REFERRER_SCHEME = "referrer";

    private static final String PARAM_UDID = "refereeUdid";
    private static final String PARAM_NAME = "referralUserName";
    private static final String PARAM_NUMBER = "refereePhoneNumber";
    private static final String PARAM_CC = "refereeCountryCode";

    @Nullable
    public static String getReferLink() {
        String url = "";
        if (StringUtils.isNullOrEmpty(url))
            return null;

        url += "/GetDialer?%s";

        AndroidSettings settings = VippieApplication.getSettings();
        // The payload is l=<user name>&n=<registration number>, encoded as UTF-8 and then as
        // Base64 without line breaks, and it replaces the %s after /GetDialer?.
        StringBuilder dataString = new StringBuilder();
        dataString.append("l=");
        dataString.append(settings.getUserName());
        dataString.append("&n=");
        dataString.append(settings.getRegistrationNumber());

        String bytes;

        String data = dataString.toString();
        // If the UTF-8 encoding fails, the empty array stays in place, so Base64 yields an empty
        // string and the link ends right after the question mark.
        byte[] dataBytes = new byte[0];
        try {
            dataBytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }
        bytes = Base64.encodeToString(dataBytes, Base64.NO_WRAP);

        String refer = String.format(url, bytes);
        refer = String.format(refer);
        return refer;
    }

    @Nullable
    public static String getReferLink(String phoneNumber) {
        String url = "";
        if (StringUtils.isNullOrEmpty(url))
            return null;

        url += "/GetDialer?%s";
        // The given number is normalized before it goes into the n= field. The other overload
        // instead uses the registration number from settings.
        phoneNumber = PhoneNumberVippie.normalizeNumber(phoneNumber);

        AndroidSettings settings = VippieApplication.getSettings();
        StringBuilder dataString = new StringBuilder();
        dataString.append("l=");
        dataString.append(settings.getUserName());
        dataString.append("&n=");
        dataString.append(phoneNumber);

        String bytes;

        String data = dataString.toString();
        byte[] dataBytes = new byte[0];
        try {
            dataBytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }
        bytes = Base64.encodeToString(dataBytes, Base64.NO_WRAP);

        String refer = String.format(url, bytes);

        return refer;
    }


    public static void checkRefering(Activity activity) {
        Log.d("ReferUtil: Checking referrer");
        AndroidSettings settings = VippieApplication.getSettings();
        // Once the referred flag is set, later launches neither read the intent nor send anything.
        if (!settings.hasReferred()) {
            Uri referrerUrl = getReferrer(activity);
            Log.d("ReferUtil: referrer uri: " + referrerUrl);
            String username = "";
            if (referrerUrl != null && REFERRER_SCHEME.equals(referrerUrl.getScheme())) {
                username = referrerUrl.getHost();
            }
            JSONObject json = getReferralObject(activity, username);

            // The report is sent even with an empty username. It is created with blocking false,
            // and the params array carries the JSON as its only element.
            FinalizeReferAction action = new FinalizeReferAction(false, activity, new String[]{json.toString()});
            action.execute();
        }
    }

    private static Uri getReferrer(Activity activity) {
        Intent intent = activity.getIntent();

        // The Uri form of the referrer is checked first. If it is absent, the string form from
        // EXTRA_REFERRER_NAME is parsed as a Uri, and a parse failure leaves the result null.
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);

        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);

            if (referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                }
            }
        }

        return referrer;
    }

    private static JSONObject getReferralObject(Context context, String username) {
        AndroidSettings settings = VippieApplication.getSettings();

        JSONObject json = new JSONObject();
        // If any put fails, the error is logged and the partly filled object is still returned and
        // sent.
        try {
            json.put(PARAM_NAME, username);
            json.put(PARAM_UDID, DeviceId.generateVippieRegistrationLikeUdidNew(context));
            json.put(PARAM_NUMBER, settings.getRegistrationNumber());
            json.put(PARAM_CC, settings.getCoutryCode());
        } catch (Exception e) {
            Log.e("ReferUtil: ", e);
        }
        return json;
    }

    /**
     * Sets the same referred flag that FinalizeReferAction sets on its response, so checkRefering
     * sends nothing afterwards.
     */
    public static void onReferCompleted() {
        AndroidSettings settings = VippieApplication.getSettings();
        settings.setReferred();
    }
}
