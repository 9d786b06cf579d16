/*
 * Sends the logged-in user's profile reads and writes to a web API as form POSTs, and keeps a few
 * profile values on the device. Each request method builds a list of name-value pairs that starts
 * with a login ("l") and password ("p"), adds its own fields, and posts them with FastPostHttp to
 * a URI that the servers provider builds from a path. The getProfile methods URL-decode the raw
 * reply and parse it into a JSONObject. The set methods parse the reply as an integer status code.
 * The email and phone-number helpers work on the shared profile from MyProfileProvider and on the
 * app settings, with no network call.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

/**
 * Manager responsible for communication with the profile web API.
 */
@Deprecated
public class MyProfileManager {

	private static final int CODE_OK = 200;
	private static final int CODE_SERVER_ERROR = 405;
	private static final int CODE_INVALID_HEADER = 407;
	private static final int CODE_INVALID_HTTP_METHOD = 403;
	private static final int CODE_INVALID_PARAMETERS = 400;
	private static final int CODE_LOGIN_OR_PASSWORD_INCORECT = 406;
	private static final int CODE_SERVER_INTERNAL_ERROR = 500;
	private static final int CODE_EMAIL_USED = 409;
	private static final int CODE_INVALID_EMAIL_FORMAT = 410;
	private static final int CODE_INVALID_FILE_SIZE = 411;
	private static final int CODE_USERNAME_USED = 408;

	/**
	 * Each path is passed to createUri: reads go to the profile path, personal-data writes to the
	 * pd path, and username changes to the un path.
	 */
	private static final String ProfileRequestLink = "/profile.ashx";
	private static final String UsernameSetLink = "/un.ashx";
	private static final String PersonalDataLink = "/pd.ashx";
	/**
	 * The yyyy-MM-dd pattern produces strings in the same shape as the 1900-01-01 value that
	 * setProfile checks for.
	 */
	private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");

	/**
	 * Request logged user data from the web API.
	 *
	 * @return json object.
	 */
	@Deprecated
	public JSONObject getProfile() {
		// Stays null when the request gave no reply or decoding or parsing failed, so callers must
		// check for null.
		JSONObject json = null;

		try {
			String response = requestProfile();
			if (response != null) {
				// Decoding turns percent escapes and '+' back into characters before parsing, e.g.
				// "%7B%7D" becomes "{}".
				response = URLDecoder.decode(response, "UTF-8");
				json = new JSONObject(response);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
            Log.e(e);
		}

		return json;
	}

	/**
	 * Works like getProfile() but posts the caller's login and password instead of the stored
	 * ones.
	 */
	public JSONObject getProfile(String login, String password) {
		JSONObject json = null;

		try {
			String response = requestProfile(login, password);
			if (response != null) {
				response = URLDecoder.decode(response, "UTF-8");
				json = new JSONObject(response);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
            Log.e(e);
		}

		return json;
	}

    /**
     * Request user data from the web API by phone number.
     *
     * @return json object.
     */
    public JSONObject getProfileByNumber(String phoneNumber) {
        JSONObject json = null;

        try {
            String response = requestProfileByNumber(phoneNumber);
            if (response != null) {
                response = URLDecoder.decode(response, "UTF-8");
                json = new JSONObject(response);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(e);
        }

        return json;
    }

    /**
     * Without a phone number the request matches requestProfile(), so it returns the logged user's
     * own profile. Any exception leaves the result null.
     */
    public static String requestProfileByNumber(String phoneNumber) {
        FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(2);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));

        // isEmpty is true for both null and "", so neither adds the "cl" field.
        if (!TextUtils.isEmpty(phoneNumber)) {
            nvps.add(new BasicNameValuePair("cl", phoneNumber));
        }


		http = new FastPostHttp();
		String resp = null;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(ProfileRequestLink));
			Log.d("MyProfileManager response from Request profile: " + resp);
		} catch (Exception e) {
            Log.e(e);
		}

        return resp;
    }

	/**
	 * Set logged user data to the web API.
	 *
	 * @param fn First name.
	 * @param ln Last name.
	 * @param email Email.
	 *
	 * @return Status code.
	 */
	public int setProfile(String fn, String ln, String email) {
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(5);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		nvps.add(new BasicNameValuePair("fn", fn));
		nvps.add(new BasicNameValuePair("ln", ln));
		nvps.add(new BasicNameValuePair("em", email));
		http = new FastPostHttp();
		String resp;
		// 0 is not an HTTP status, so it tells callers that the request threw or the reply was not
		// a number.
		int res = 0;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(PersonalDataLink));
			// A null or non-numeric reply makes parseInt throw, and the catch below leaves res at
			// 0.
			res = Integer.parseInt(resp);
			Log.d("response from setProfile: " + res);
		} catch (Exception e) {
            Log.e(e);
		}

		return res;
	}

	/**
	 * Posts the whole profile to the personal-data endpoint. Empty text fields go out as "NULL",
	 * while the country ISO is sent unchanged.
	 */
	public int setProfile(Context context, IMyProfile userProfile) {
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(11);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		nvps.add(new BasicNameValuePair("fn", handleValue(userProfile.getFirstName())));
		nvps.add(new BasicNameValuePair("ln", handleValue(userProfile.getLastName())));
		nvps.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
		nvps.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
		nvps.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));
		nvps.add(new BasicNameValuePair("sx", handleValue(userProfile.getSex())));
		nvps.add(new BasicNameValuePair("tz", handleValue(String.valueOf(userProfile.getTimeZone()))));
		// A birthday string of 1900-01-01 means no birthday, so "NULL" is sent instead of a date.
		// getBirthdayString must not return null, because equals is called on it.
		if (!userProfile.getBirthdayString(context).equals("1900-01-01")) {
			final String birthdayString = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
			nvps.add(new BasicNameValuePair("bd", birthdayString));
		} else {
			nvps.add(new BasicNameValuePair("bd", "NULL"));
		}
		nvps.add(new BasicNameValuePair("sp", prepareSharePhoneState(userProfile)));

		// Credentials (first two entries) are kept out of the log
		Log.d("MyProfileManager setProfile: " + nvps.subList(2, nvps.size()).toString());

		http = new FastPostHttp();
		String resp;
		int res = 0;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(PersonalDataLink));
			res = Integer.parseInt(resp);
			Log.d("response from setProfile from userProfile: " + res);
		} catch (Exception e) {
            Log.e(e);
		}

		return res;
	}

	/**
	 * Turns null or empty values into the literal "NULL", so the server gets that marker instead
	 * of a blank field: "" becomes "NULL", while "Paris" is left as is.
	 */
	private String handleValue(String value) {
		return StringUtils.isNullOrEmpty(value) ? "NULL" : value;
	}

	private String prepareSharePhoneState(IMyProfile userProfile) {
		// "1" shows the phone number, UserProfile.PHONE_HIDE hides it
		return userProfile.getSharePhone() ? "1" : String.valueOf(UserProfile.PHONE_HIDE);
	}

	/**
	 * Save user email into the stored profile.
	 */
	public void saveEmailIntoSettings(Context context, String email) {
        // Writes through the single shared profile instance, so code that later reads
        // MyProfileProvider.getProfile() sees the new email once commit runs.
        MyProfileProvider.getProfile().edit().setEmail(email).commit();
	}

	/**
	 * Returns the email of the stored profile.
	 *
	 * @return Email.
	 */
	public String getEmailFromSettings(Context context) {
        // Reads from the same shared profile instance that saveEmailIntoSettings writes to.
        return MyProfileProvider.getProfile().getEmail();
	}

	/**
	 * Save phone number into settings.
	 */
	public void savePhoneNumberIntoSettings(String number) {
		SettingsEditor edit = VippieApplication.getSettings().getEditor();
		// Stores the number under the registration username key. The change is applied by the
		// commit call that follows.
		edit.get("settings_key_registration_username").setValue(number);
		edit.commit();
	}

	/**
	 * Set user email to the web API.
	 *
	 * @param email Email.
	 *
	 * @return Status code.
	 */
	public int setEmail(String email) {
		// Posts only the email to the personal-data endpoint. It returns 0 on the same failures as
		// setProfile.
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(5);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		nvps.add(new BasicNameValuePair("em", email));
		http = new FastPostHttp();
		String resp;
		int res = 0;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(PersonalDataLink));
			res = Integer.parseInt(resp);
			Log.d("response from setProfile: " + res);
		} catch (Exception e) {
            Log.e(e);
		}

		return res;
	}

	/**
	 * Send request for user data.
	 *
	 * @return Profile data.
	 */
	public static String requestProfile() {
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(2);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));

		http = new FastPostHttp();
		String resp = null;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(ProfileRequestLink));
			Log.d("response from Request profile: " + resp);
		} catch (Exception e) {
            Log.e(e);
		}

		return resp;
	}

	/**
	 * Send request for user data.
	 *
	 * @return Profile data.
	 */
	private String requestProfile(String login, String password) {
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("l", login));
		nvps.add(new BasicNameValuePair("p", password));

		http = new FastPostHttp();
		String resp = null;
		try {
			resp = http.request(nvps, VippieApplication.getWAServersProvider().createUri(ProfileRequestLink));
			Log.d("response from Request profile: " + resp);
		} catch (Exception e) {
            Log.e(e);
		}

		return resp;
	}

	/**
	 * Set an username of logged user.
	 *
	 * @param username Given username.
	 *
	 * @return Server response.
	 */
	public String setUsername(String username) {
		FastPostHttp http;
		List<NameValuePair> nvps = new ArrayList<>(3);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		nvps.add(new BasicNameValuePair("un", username));

		http = new FastPostHttp();
		// This call is not wrapped in try/catch, so anything the request throws reaches the
		// caller. The raw reply string is returned without parsing.
		String response = http.request(nvps, VippieApplication.getWAServersProvider().createUri(UsernameSetLink));
		Log.d("response from set User profile: " + response);
		return response;
	}

	private void HandleError(String code) {
		try {
			int errorCode = Integer.parseInt(code);
		} catch (Exception e) {
			// ignored
		}

	}

	/**
	 * Loads the avatar keyed by the stored user name.
	 */
	public static Bitmap loadMyAvatarImageBitmap() {
        Settings settings = VippieApplication.getSettings();
		return AvatarManager.loadAvatarImageBitmap(settings.getUserName());
	}

}
