/*
 * Uploads the shared profile to the personal-data endpoint as a UTF-8 URL-encoded form, as an HTTP
 * action that extends MyProfileHttpAction. getUrl gives the endpoint. getRequestBody reads the
 * credentials from settings and the fields from MyProfileProvider's profile at the moment it runs,
 * so the body carries the latest edits, not the values present when the action was built.
 * getActionResponse turns the reply text into a status for the HTTP task.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

/**
 * Responsible for uploading My Profile data to the server.
 */
public class MyProfileUploadHttpAction extends MyProfileHttpAction {
	private static final String PersonalDataLink = "/pd.ashx";
	private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");
	private static final String TAG = "MyProfileUploadHttpAc";

	/**
	 * Held so getRequestBody can call getBirthdayString, which needs a context.
	 */
	private final Context context;

	public MyProfileUploadHttpAction(Context context) {
		// Passes a null login and password to the parent, because getRequestBody takes the
		// credentials from settings.
		super(null, null);

		this.context = context;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(PersonalDataLink);
	}

	@Override
	public StringEntity getRequestBody() {
		List<NameValuePair> nvps = new ArrayList<>(11);
		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));

		IMyProfile userProfile = MyProfileProvider.getProfile();
		nvps.add(new BasicNameValuePair("fn", handleValue(userProfile.getFirstName())));
		nvps.add(new BasicNameValuePair("ln", handleValue(userProfile.getLastName())));
		nvps.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
		nvps.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
		nvps.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));
		nvps.add(new BasicNameValuePair("sx", handleValue(userProfile.getSex())));
		nvps.add(new BasicNameValuePair("tz", handleValue(String.valueOf(userProfile.getTimeZone()))));
		// A birthday string of 1900-01-01 is sent as "NULL". Any other birthday is formatted as
		// yyyy-MM-dd.
		if (!userProfile.getBirthdayString(context).equals("1900-01-01")) {
			final String birthdayString = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
			nvps.add(new BasicNameValuePair("bd", birthdayString));
		} else {
			nvps.add(new BasicNameValuePair("bd", "NULL"));
		}
		nvps.add(new BasicNameValuePair("sp", prepareSharePhoneState(userProfile)));

		// Stays null, and null is returned, if the UTF-8 charset is not supported.
		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create Entity", e);
		}

		return formEntity;
	}

	private String handleValue(String value) {
		return StringUtils.isNullOrEmpty(value) ? "NULL" : value;
	}

	private String prepareSharePhoneState(IMyProfile userProfile) {
		// "1" shows the phone number, UserProfile.PHONE_HIDE hides it
		return userProfile.getSharePhone() ? "1" : String.valueOf(UserProfile.PHONE_HIDE);
	}

	@Override
	public HttpActionResponse getActionResponse(String result, Map<String, String> responseHeaders) {
		// Only a reply of exactly "200" counts as OK. Any other text, such as "409", "200 " or
		// null, becomes FAIL with that text as the message.
		return "200".equals(result)
				? new HttpActionResponse(HttpActionResponse.Status.OK, null)
				: new HttpActionResponse(HttpActionResponse.Status.FAIL, result);
	}
}
