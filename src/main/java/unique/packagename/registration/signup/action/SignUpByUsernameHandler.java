/*
 * Registers a new account from user name, password and email, or logs in with an existing id and
 * password, against the web-service server. Each public call starts its own thread and posts form
 * fields through FastPostHttp. An empty reply or an exception becomes the code string "001". The
 * reply is then mapped to one outcome callback on the ISignUpByUsernameStateProvider, with onStart
 * before the request and onEnd after the outcome. A login reply longer than three characters is
 * read as JSON credentials, and the profile is then fetched to get the phone number.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.StringUtils;

public class SignUpByUsernameHandler {
	/**
	 * Relative path of the registration endpoint, resolved against the current server by
	 * createUri.
	 */
	String WS_REGISTER_VIPPIE_ID = "/register.ashx";

	/**
	 * Numeric reply codes of both endpoints. Register and login each map only some of them, and
	 * the rest fall through to onUnknownError.
	 */
	private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
	private static final int REGISTRATION_BAD_DATA = 400;
	private static final int REGISTRATION_INVALID_LOGIN = 406;
	private static final int REGISTRATION_VIPPIE_ID_USED = 408;
	private static final int REGISTRATION_EMAIL_USED = 409;
	private static final int REGISTRATION_WRONG_EMAIL = 410;
	private static final int REGISTRATION_NOT_ACTIVATED = 445;
	private static final int REGISTRATION_TOO_MANY_DEVICES = 451;

	private Context mContext;

	/**
	 * Receives the outcomes, which are sent from the worker threads started below rather than from
	 * the caller's thread.
	 */
	ISignUpByUsernameStateProvider stateProvider;

	public SignUpByUsernameHandler(Context mContext, ISignUpByUsernameStateProvider signUpByUsernameStateProvider) {
		this.mContext = mContext;
		this.stateProvider =  signUpByUsernameStateProvider;
	}

	public void register(final RegistrationParameters parameters, final RegistrationNumber registrationNumber) {
		new Thread() {
			@Override
			public void run() {
				final List<NameValuePair> postData = createRegistrationParameters(parameters.user, parameters.password, parameters.email);
				Log.d("SignUpByNumberHandler: id registration");

				stateProvider.onStart();

				String registerId = "";

				final FastPostHttp request = new FastPostHttp();
				try {
					registerId = request.request(postData, VippieApplication.getWAServersProvider().createUri(WS_REGISTER_VIPPIE_ID));
					// An empty or null reply is treated like a failed request. "001" parses to 1,
					// which the switch reports as a connection error.
					if (StringUtils.isNullOrEmpty(registerId))
						registerId = handleResponseAsError();
				} catch (Exception e) {
					Log.e("Error sending registration by id request ", e);
					registerId = handleResponseAsError();
				}
				handleCreateResponseAsCode(registerId, parameters, registrationNumber);
				
			}
		}.start();
	}

	
	/**
	 * Parses the reply as an integer and picks one callback. A reply that fails to parse keeps 0
	 * and lands in the default branch as an unknown error. For example, "409" calls onUsedEmail
	 * with the submitted email, and "001" calls onConnectionError.
	 */
	protected void handleCreateResponseAsCode(String registerId, RegistrationParameters parameters, RegistrationNumber registrationNumber) {
		int responseCode = 0;
		try {
			responseCode = Integer.parseInt(registerId);
			Log.d("RegistrationActivityId: register response code " + registerId);
		} catch (Exception e) {
				e.printStackTrace();
		}

		switch (responseCode) {
			case 1:
				stateProvider.onConnectionError();
			break;
			case REGISTRATION_WAITING_FOR_ACTIVATION:
				stateProvider.onWaitingForActivation(parameters, registrationNumber);
			break;
			case REGISTRATION_WRONG_EMAIL:
				stateProvider.onWrongEmail(parameters.email);
			break;
			case REGISTRATION_EMAIL_USED:
				stateProvider.onUsedEmail(parameters.email);
			break;
			case REGISTRATION_VIPPIE_ID_USED:
				stateProvider.onUsedVippieId(parameters.user);
			break;
			default:
				stateProvider.onUnknownError();
			break;
		}
		
		// onEnd follows every outcome, errors included, so the provider can close its progress
		// state.
		stateProvider.onEnd();

	}
	
	/**
	 * Code string for a failed or empty reply. It parses to 1, the connection-error case in both
	 * switches, and its length of three keeps login replies on the code path.
	 */
	final String handleResponseAsError() {
		return "001";
	}

	/**
	 * Builds the five form fields of the register call: platform marker os=and, un, up, em, and a
	 * fixed code field of -3.
	 */
	protected List<NameValuePair> createRegistrationParameters(String user, String password, String email) {
		final List<NameValuePair> postData = new ArrayList<NameValuePair>(5);

		final NameValuePair os = new BasicNameValuePair("os", "and");
		postData.add(os);

		final NameValuePair un = new BasicNameValuePair("un", user);
		postData.add(un);

		final NameValuePair up = new BasicNameValuePair("up", password);
		postData.add(up);

		final NameValuePair em = new BasicNameValuePair("em", email);
		postData.add(em);

		final NameValuePair code = new BasicNameValuePair("code", "-3");
		postData.add(code);

		return postData;
	}

	String WS_LOGIN_VIPPIE_ID = "/authorize.ashx";

	/**
	 * Posts the id and password to the authorize endpoint on a new thread. The context is kept for
	 * the profile fetch that follows a successful login.
	 */
	public void loginWithVippieIdFP(final Context context, final String vippieId, final String pass, final RegistrationNumber registrationNumber) {
		new Thread() {
			@Override
			public void run() {
				final List<NameValuePair> postData = createloginParameters(vippieId, pass);
				Log.d("SignUpByNumberHandler: id login");

				stateProvider.onStart();
				String loginId = "";

				final FastPostHttp request = new FastPostHttp();

				try {
					loginId = request.request(postData, VippieApplication.getWAServersProvider().createUri(WS_LOGIN_VIPPIE_ID));
					if (StringUtils.isNullOrEmpty(loginId))
						loginId = handleResponseAsError();
				} catch (Exception e) {
					Log.e("Error sending login by id request ", e);
					loginId = handleResponseAsError();
				}

				// Length decides the format. Codes such as "406" or "001" have at most three
				// characters, so anything longer is taken as a JSON object with credentials.
				if (loginId.length() > 3) {
					handleLoginResponseAsJson(context, loginId, vippieId, pass, registrationNumber);
				} else {
					handleLoginResponseAsCode(loginId, vippieId, pass, registrationNumber);
				}

			}
		}.start();
		
	}

	/**
	 * Reads login l and password p from the reply. Both must be non-empty to go on to the profile
	 * download; otherwise the credentials are reported as wrong. The pair returned by the server
	 * is passed on, not the submitted one.
	 */
	protected void handleLoginResponseAsJson(final Context context, String loginId, String vippieId, String pass, final RegistrationNumber registrationNumber) {
		try {
			JSONObject json = new JSONObject(loginId);
			final String login = json.getString("l");
			final String password = json.getString("p");
			if (!"".equals(login) && !"".equals(password)) {

				downloadProfile(context, login, password, registrationNumber);
			} else {
				stateProvider.onWrongUserPass();
			}
		} catch (JSONException e) {
			// A malformed reply is logged and reported as an unknown error.
			Log.d("Registration Activity login id: error or not a JsonObject " + loginId, e);
			stateProvider.onUnknownError();
		}
		// onEnd closes every JSON outcome, including the parse error above.
		stateProvider.onEnd();

	}

	/**
	 * Maps a short reply: 400 and 406 both mean a wrong user or password, 445 means not activated,
	 * 451 means too many devices, and 1 (from "001") is a connection error. Anything else,
	 * including an unparseable reply left at 0, is an unknown error.
	 */
	protected void handleLoginResponseAsCode(String loginId, String vippieId, String pass, RegistrationNumber registrationNumber) {
		int responseCode = 0;
		try {
			responseCode = Integer.parseInt(loginId);
			Log.d("RegistrationActivityId: register response code " + loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (responseCode) {
			case 1:
				stateProvider.onConnectionError();
			break;
			case REGISTRATION_NOT_ACTIVATED:
				stateProvider.onNotActivated();
			break;
			case REGISTRATION_BAD_DATA:
			case REGISTRATION_INVALID_LOGIN:
				stateProvider.onWrongUserPass();
			break;
			case REGISTRATION_TOO_MANY_DEVICES:
				stateProvider.onTooManyDevices();
			break;
			default:
				stateProvider.onUnknownError();
			break;
		}
		
		stateProvider.onEnd();

	}


	/**
	 * Login sends only un and up, without the os, em and code fields used by registration.
	 */
	protected List<NameValuePair> createloginParameters(String user, String pass) {
		final List<NameValuePair> postData = new ArrayList<NameValuePair>(2);

		final NameValuePair un = new BasicNameValuePair("un", user);
		postData.add(un);

		final NameValuePair up = new BasicNameValuePair("up", pass);
		postData.add(up);

		return postData;
	}
	
	/**
	 * Fetches the profile with the credentials returned by the server to learn the account's phone
	 * number, which onAccount passes on as msisdn. A failed fetch reaches onProfileError, which
	 * sends nothing to the provider.
	 */
	private void downloadProfile(final Context context,
			final String login,
			final String password, final RegistrationNumber registrationNumber) {
		MyProfileProvider.fetchProfileIfNeeded(context, login, password, new MyProfileProvider.OnProfileListener() {

			@Override
			public void onProfileDownloaded(IMyProfile profile) {
				stateProvider.onAccount(login, password, profile.getPhone(), registrationNumber);
			}

			@Override
			public void onProfileError() {
			}

		}, true);
	}

}
