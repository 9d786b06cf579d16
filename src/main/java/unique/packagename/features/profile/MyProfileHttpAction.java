/*
 * Downloads the user's profile: a form-encoded POST of login and password to /profile.ashx, whose
 * JSON reply getActionResponse copies field by field into the local profile through an editor and
 * commits. The login pair comes from the constructor or, when that login is empty, from the stored
 * settings. A fixed Basic Authorization header goes with the request, and the reply maps to OK
 * after the commit or to FAIL when the JSON cannot be read.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class MyProfileHttpAction implements IHttpAction {
	private static final int PHONE_SHARE = 1;
	public static final String BIRTHDAY_NONE = "1900-01-01";
	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	public static final String SEX_MALE = "m";
	public static final String SEX_FEMALE = "f";
	public static final String SEX_NONE = "";

	private static final String ProfileRequestLink = "/profile.ashx";

	private static final String TAG = "MyProfileDownloadAction";

	private static final String USERNAME = "un";
	private static final String PASSWORD_SET = "un";
	private static final String FIRST_NAME = "fn";
	private static final String LAST_NAME = "ln";
	private static final String EMAIL = "em";
	private static final String PHONE_NUMBER = "pn";
	private static final String COUNTRY = "co";
	private static final String COUNTRY_CODE = "cc";
	private static final String CITY = "ci";
	private static final String TIMEZONE = "tz";
	private static final String BIRTHDAY = "bd";
	private static final String SEX = "sx";
	private static final String SHARE_PHONE = "sp";

	/**
	 * An empty or null login makes getRequestBody use the stored settings credentials instead of
	 * this pair.
	 */
	final String sipLogin;
	final String sipPassword;

	public MyProfileHttpAction(String sipLogin, String sipPassword) {
		this.sipLogin = sipLogin;
		this.sipPassword = sipPassword;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(ProfileRequestLink);
	}

	@Override
	public HttpActionResponse getActionResponse(String content, Map<String, String> headers) {
		try {
			JSONObject jo = new JSONObject(content);

			// optString returns "" for a missing key, so absent fields overwrite the stored values
			// with empty strings.
			final String firstName = jo.optString(FIRST_NAME);
			final String lastName = jo.optString(LAST_NAME);
			final String email = jo.optString(EMAIL);
			final String country = jo.optString(COUNTRY);
			final String prefix = jo.optString(COUNTRY_CODE);
			final String city = jo.optString(CITY);
			final String sex = jo.optString(SEX);

			// optInt yields 0 when the key is missing or not numeric.
			final int timeZone = jo.optInt(TIMEZONE);
			Date birthday = null;
			try {
				// getString throws JSONException when bd is absent, sending the whole reply to the
				// FAIL branch with nothing committed; only a present but unparseable value is
				// tolerated here.
				birthday = UserProfile.parseBirthday(jo.getString(BIRTHDAY));
			} catch (ParseException e) {
				Log.w(TAG, "Cannot parse birthday");
			}
			// The server sends 1 for sharing; 0, any other number or a missing key gives false.
			final boolean sharePhone = 1 == jo.optInt(SHARE_PHONE);
			final String phone = jo.optString(PHONE_NUMBER);
			final String userName = jo.optString(USERNAME);

			final IMyProfileEditor profileEditor = MyProfileProvider.getProfile().edit();
			// Records that a server fetch has happened; it is committed together with the fields
			// below.
			profileEditor.anyFetchFromServerDone(true);
			profileEditor.setFirstName(firstName);
			profileEditor.setLastName(lastName);
			profileEditor.setEmail(email);
			profileEditor.setPhone(phone);
			profileEditor.setCountryIso(country);
			profileEditor.setPrefixNr(prefix);
			profileEditor.setCity(city);
			profileEditor.setTimeZone(timeZone);
			// an unparseable birthday leaves the stored one untouched
			if (birthday != null) {
				profileEditor.setBirthDay(birthday);
			}
			profileEditor.setUserName(userName);
			profileEditor.setSharePhone(sharePhone);
			profileEditor.setSex(sex);

			// Plain commit, so no broadcasts are sent and PERFORM_UPLOAD is left as it was.
			profileEditor.commit();

			return new HttpActionResponse(
					HttpActionResponse.Status.OK, (Object) null);
		} catch (JSONException e) {
			Log.w(TAG, e);
			return new HttpActionResponse(
					HttpActionResponse.Status.FAIL, "Provisioning failed", e);
		}
	}

	@Override
	public StringEntity getRequestBody() {
		StringEntity entity = null;
		final List<NameValuePair> list = new ArrayList<NameValuePair>(2);

		// E.g. new MyProfileHttpAction("", "x") ignores "x" and sends the settings' user name and
		// password as l and p.
		if(TextUtils.isEmpty(sipLogin)){
			Settings settings = VippieApplication.getSettings();
			list.add(new BasicNameValuePair("l", settings.getUserName()));
			list.add(new BasicNameValuePair("p", settings.getPassword()));
		} else {
			list.add(new BasicNameValuePair("l", sipLogin));
			list.add(new BasicNameValuePair("p", sipPassword));
		}
		try {
			// On UnsupportedEncodingException the method only logs and returns a null entity.
			entity = new UrlEncodedFormEntity(list, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create Entity", e);
		}
		return entity;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		final Map<String, String> headers = new HashMap<String, String>();
		// NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the header
		// value.
		final String encodedUserPassword = "Basic "
				+ Base64.encodeToString("API_USER:API_PASSWORD".getBytes(),
						Base64.NO_WRAP);
		headers.put("Authorization", encodedUserPassword);
		return headers;
	}

}
