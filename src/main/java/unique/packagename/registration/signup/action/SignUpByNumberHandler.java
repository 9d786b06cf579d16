/*
 * Registers or logs in a phone number in two HTTP POST steps and reports each outcome through an
 * ISignUpByNumberStateProvider listener. Step one asks the server to send an SMS, start a callback
 * or log in. Step two sends the activation code with a password made on the device. The last
 * server state code for each number is stored in SharedPreferences, and registerStepOne reads it
 * to choose between sending again, polling SMS delivery and reporting a known error. Polling goes
 * through a Handler with growing delays, a fixed time budget and a generation counter that
 * discards results from checks started before a reset. open must be called before any state is
 * read or saved, and close commits and cancels polling.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.util.StringUtils;

public class SignUpByNumberHandler {

	/**
	 * These values are sent as the "code" parameter of step one. The callback value also sends
	 * registerStepOne down the callback branch when the number already has a saved state.
	 */
	public static final String REGISTRATION_LOGIN_CODE = "0";
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
	public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";
	/**
	 * use when adding user email
	 */
	public static final String REGISTRATION_CREATE_EMAIL = "-3";

	/**
	 * use when sending a login request for an existing number
	 */
	public static final String REGISTRATION_LOGIN_NUMBER = "-4";

	/**
	 * Update errors that both step one and step two handle when the server answers with a plain
	 * code.
	 */
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;

	/**
	 * Paths are turned into full URIs by the application's server provider. The update path is
	 * used only when isUpdate is set; the create path serves new sign-ups, login and step two
	 * otherwise.
	 */
	private static final String WS_CREATE_LINK = "/register.ashx";

	private static final String WS_UPDATE_PHONE_LINK = "/spn.ashx";

	private static final String WS_NEVER_GOT_LINK = "/nc.ashx";

	private Context mContext;

	/**
	 * The preferences file keeps one entry per prepared number, whose value is the last state code
	 * saved for it, as text.
	 */
	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";

	/**
	 * Returned when a number has no saved entry. It has the same text as the SMS create code but
	 * is only compared with saved states.
	 */
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";
	/**
	 * Codes that step one can return; 201, 202, 403, 421 and 422 are saved per number and read
	 * back on the next registerStepOne. 1100 is written locally after activation or when an
	 * account already exists.
	 */
	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
	private static final int REGISTRATION_NO_ACCOUNT = 427;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;
	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;

	/**
	 * Code from the last registerStepOne call; SMS polling reuses it when it schedules another
	 * check.
	 */
	private String mCode;

	private SharedPreferences mPreferences;

	/**
	 * Taken from open(); each saved state is committed at once, and close commits again.
	 */
	private SharedPreferences.Editor mEditor;

	private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";

	/**
	 * Number from the last registerStepOne call; polling and onCallbackUsed read this field, not
	 * their own arguments.
	 */
	RegistrationNumber mRegistrationNumber;

	/**
	 * Keys read from a step-one response that is JSON rather than a short code.
	 */
	private static final String JSON_RESPONSE_LOGIN = "l";

	private static final String JSON_RESPONSE_PASSWORD = "p";

	String mDeviceId;

	ISignUpByNumberStateProvider stateProvider;

	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;

	/**
	 * Limit in milliseconds on the sum of all polling delays scheduled since the last reset.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 120 * 1000;

	/**
	 * Delay used for the previous check; getProperSmsDelay moves it up the backoff steps.
	 */
	private int mHandlerLastDelay = 1000;

	/**
	 * Running total of scheduled polling delays, compared with the budget before each new check.
	 */
	private int mHandlerAliveTime = 0;

	/**
	 * Incremented on each reset. Each checker records the value it started with and its result is
	 * applied only if the value has not changed since; volatile because the value is read on other
	 * threads.
	 */
	private volatile int mSmsCheckGeneration = 0;

	public SignUpByNumberHandler(Context mContext) {
		this.mContext = mContext;
		this.stateProvider = getEmptyStateProvider();
	}

	public SignUpByNumberHandler(Context mContext, ISignUpByNumberStateProvider stateProvider) {
		this.mContext = mContext;
		this.stateProvider = stateProvider;
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this object. A check message only starts the check; the network work runs on a new thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTRATION_HANDLER_MSG_CHECK_SMS:
				final IRegistrationSmsStateChecker provider = (IRegistrationSmsStateChecker) msg.obj;
				final RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(provider);
				new Thread(new Runnable() {

					@Override
					public void run() {
						checker.check(mDeviceId);
					}
				}).start();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The test comes before scheduling, so the last check may go past the budget: totals run 2000,
	 * 7000, 17000, then rise by 10000 up to 117000, which still passes, and a fourteenth check
	 * brings the total to 127000.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		return mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME;
	}

	/**
	 * removeMessages drops only checks still in the queue. A checker thread that is already
	 * running still finishes, and the incremented generation makes its result be ignored.
	 */
	private void resetHandler() {
		mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mSmsCheckGeneration++;
		mHandlerAliveTime = 0;
		mHandlerLastDelay = 1000;
	}

	private void resetSmsDelay() {
		mHandlerLastDelay = 1000;
	}

	/**
	 * Delays go 2000, 5000, 10000, and then 10000 every time, because the default case returns
	 * without changing the field.
	 */
	private int getProperSmsDelay() {
		switch (mHandlerLastDelay) {
		case 1000:
			mHandlerLastDelay = 2000;
			break;
		case 2000:
			mHandlerLastDelay = 5000;
			break;
		case 5000:
			mHandlerLastDelay = 10000;
			break;
		default:
			return 10000;
		}
		return mHandlerLastDelay;

	}

	/**
	 * Until this runs, mPreferences and mEditor are null, so every state read or save depends on
	 * it.
	 */
	public void open(String deviceId) {
		mPreferences = mContext.getSharedPreferences(REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;
	}

	public void close() {
		mEditor.commit();
		resetHandler();
	}

	public void setStateProvider(ISignUpByNumberStateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * Removes the saved state of every number, not only the current one.
	 */
	public Boolean clearSavedStates() {
		mEditor.clear();
		return mEditor.commit();

	}

	private String getNumberState(String preparedNumber) {
		return mPreferences.getString(preparedNumber, REGISTRATION_NUMBER_STATE_NONE);

	}

	public boolean wasSmsSent(String preparedNumber) {
		return REGISTRATION_NUMBER_STATE_SENT == Integer.parseInt(getNumberState(preparedNumber));
	}

	/**
	 * Any polling from an earlier call is cancelled first. Example: the number has "201" saved and
	 * code is "-1", so onSmsPending fires and polling starts without a new request; with no saved
	 * entry the request is sent.
	 */
	public void registerStepOne(RegistrationNumber registrationNumber, String code, boolean isUpdate) {
		mRegistrationNumber = registrationNumber;
		mCode = code;
		resetHandler();
		Boolean shouldProceed;
		String state = getNumberState(mRegistrationNumber.preparedNumber);
		shouldProceed = false;
		if (REGISTRATION_NUMBER_STATE_NONE.equals(state)) {
			shouldProceed = true;
			resetSmsDelay();
		} else {
			if (code.equals(REGISTRATION_CREATE_CODE_CALLBACK)) {
				shouldProceed = hadleCallbackRequest(state, registrationNumber);
			} else {
				shouldProceed = handleSavedNumberState(state, registrationNumber);
			}
		}
		if (shouldProceed) {
			sendRegisterStepOneRequest(mRegistrationNumber, code, isUpdate);
		}

	}

	/**
	 * If the saved text does not parse, stateCode stays 0 and the default case lets the callback
	 * request go ahead. The same happens for states such as 201, 403 or 422.
	 */
	private Boolean hadleCallbackRequest(String state, RegistrationNumber registrationNumber) {
		int stateCode = 0;
		try {
			stateCode = Integer.valueOf(state);
		} catch (Exception e) {
			Log.e("SignUpByNumberHandler: error parsing saved state (int convertison error): " + state);
		}
		Boolean shouldProceed = true;
		switch (stateCode) {
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			shouldProceed = false;
			break;
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackUsed(mRegistrationNumber);
			shouldProceed = false;
			break;
		default:
			Log.e("SignUpByNumberHandler: starting callback, last state was: " + state);
			break;
		}
		return shouldProceed;
	}

	/**
	 * Any state not matched here, such as 202, 403, 1100 or an unparseable 0, leaves shouldProceed
	 * true, so the request is sent again.
	 */
	private boolean handleSavedNumberState(String state, RegistrationNumber registrationNumber) {
		boolean shouldProceed;
		shouldProceed = true;
		int stateCode = 0;
		try {
			stateCode = Integer.parseInt(state);
			Log.d("SignUpActivity: on saved state " + stateCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (stateCode) {
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending(registrationNumber);
			shouldProceed = handleCheckSmsState();
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			shouldProceed = false;
			showWrongNumberDialog();
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			shouldProceed = false;
			showTryAgainDialog();
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			shouldProceed = false;
			showCallbackLanguageDialog(registrationNumber);
			break;
		}
		return shouldProceed;
	}

	/**
	 * Always returns false, so a pending SMS never triggers a new request. Once the budget is used
	 * up, no further check is scheduled and the listener gets no more callbacks.
	 */
	private boolean handleCheckSmsState() {
		if (isSmsCheckHandlerStillAlive()) {
			String code = mCode;
			IRegistrationSmsStateChecker provider = prepareSmsCheckerProvider(mRegistrationNumber, code);
			checkSmsState(provider, getProperSmsDelay());
		}
		return false;
	}

	/**
	 * The generation is captured when the provider is made. A result is posted to mHandler, and it
	 * is dropped if resetHandler has run since then.
	 */
	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(final RegistrationNumber number, final String code) {
		final int generation = mSmsCheckGeneration;
		return new IRegistrationSmsStateChecker() {

			@Override
			public void onSmsState(final String log, final RegistrationSmsStateChecker.RegistrationSmsState state) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (generation == mSmsCheckGeneration) {
							doHandleSmsState(log, state, number, code);
						}
					}
				});
			}
		};
	}

	/**
	 * Runs on the handler thread. Code 0 reports success, 4 and 6 report failure, and 9, 11 and 15
	 * report a wrong number. Any other code schedules another check with the next backoff delay.
	 */
	final void doHandleSmsState(String log, RegistrationSmsStateChecker.RegistrationSmsState state,
			RegistrationNumber number, String code) {
		Log.e("Registration test: " + log + " " + state.toString());
		switch (state.code) {
		case (0):
			stateProvider.onSmsState(true, number);
			break;
		case (6):
		case (4):
			stateProvider.onSmsState(false, number);
			break;
		case (9):
		case (11):
		case (15):
			showWrongNumberDialog();
			break;
		default:
			// Unknown codes poll again using the mRegistrationNumber and mCode fields, not the
			// arguments, and stop once the budget is used up.
			handleCheckSmsState();
		}
	}

	private void showTooManySmsDialog(RegistrationNumber number) {
		stateProvider.onTooManySmsRequests(number);
	}

	private void showCallbackLanguageDialog(RegistrationNumber number) {
		stateProvider.onBlacklistedNumberSmsSentError(number);
	}

	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}

	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}

	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}



	/**
	 * The delay is added to the total before the message is sent, so the next budget test counts
	 * this check.
	 */
	private void checkSmsState(IRegistrationSmsStateChecker provider, int delay) {
		Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS, provider);
		mHandlerAliveTime += delay;
		mHandler.sendMessageDelayed(msg, delay);

	}

	/**
	 * isUpdate picks both the authenticated client and the update path; without it an anonymous
	 * client posts to the create path.
	 */
	private void sendRegisterStepOneRequest(final RegistrationNumber number, final String code, final boolean isUpdate) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = createRegistrationStepOneParameters(number, mDeviceId, code);
				Log.d("SignUpByNumberHandler: step 1" + params.toString());
				FastPostHttp http;
				String uri;
				if (isUpdate) {
					http = new FastPostHttpUserAuth();
					uri = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
				} else {
					http = new FastPostHttp();
					uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				}
				String resp;
				try {
					resp = http.request(params, uri);
					// An empty reply and an exception both become "001". That is three characters
					// long, so it takes the code path, parses to 1 and triggers onConnectionError.
					if (StringUtils.isNullOrEmpty(resp)) {
						resp = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					resp = handleResponseAsError();

				}
				// Runs on this worker thread, so the listener callbacks that follow are called off
				// the Handler's thread.
				handleStepOneResponse(number, resp);
			};

		}.start();
	}

	/**
	 * Posts to the create path with code "-4". Unlike registerStepOne, it does not check saved
	 * state or reset polling.
	 */
	public void sendLoginRequest(final RegistrationNumber number) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = createRegistrationStepOneParameters(number, mDeviceId, REGISTRATION_LOGIN_NUMBER);
				FastPostHttp http = new FastPostHttp();
				String uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				String resp;
				try {
					resp = http.request(params, uri);
					if (StringUtils.isNullOrEmpty(resp)) {
						resp = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending login set one request ", e);
					resp = handleResponseAsError();

				}
				handleStepOneResponse(number, resp);
			};

		}.start();
	}

	/**
	 * A reply of up to three characters, such as "201", is read as a code. A longer one is parsed
	 * as JSON, so a four-digit code such as "1100" fails as JSON and is reported as an unknown
	 * error.
	 */
	final void handleStepOneResponse(RegistrationNumber number, String resp) {
		if (resp.length() > 3) {
			handleCreateResponseAsJson(resp, number);
		} else {
			handleCreateResponseAsCode(resp, number);
		}
	}

	/**
	 * Six pairs are added to a list sized for five; the size is only a starting capacity and the
	 * list grows.
	 */
	final List<NameValuePair> createRegistrationStepOneParameters(RegistrationNumber number, String deviceId,
			String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("code", code));
		return params;
	}

	/**
	 * Used for empty or failed replies. Both code handlers parse it to 1 and call
	 * onConnectionError.
	 */
	final String handleResponseAsError() {
		return "001";
	}

	/**
	 * Text that is not a number leaves errorCode at 0 and ends in onUnknownError. Only 201, 202,
	 * 403, 421 and 422 are saved, so after 414, 500, 427 or a connection error the next attempt
	 * sends again.
	 */
	private void handleCreateResponseAsCode(String resp, RegistrationNumber number) {

		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(resp);
			Log.d("SignUpActivity: step 1 response code " + resp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (errorCode) {
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackStarted();
			saveSmsState(number, resp);
			break;
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending(number);
			// Polling starts before the state is saved, and it is scheduled from the request
			// thread.
			handleCheckSmsState();
			saveSmsState(number, resp);
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog(number);
			saveSmsState(number, resp);
			break;
		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			showTooManySmsDialog(number);
			saveSmsState(number, resp);
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			saveSmsState(number, resp);
			break;
		case REGISTRATION_NO_ACCOUNT:
			stateProvider.onNoAccountForNumber(number);
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
	}

	/**
	 * Each save is committed at once, so a later registerStepOne sees the state even if close is
	 * never called.
	 */
	private void saveSmsState(RegistrationNumber number, String resp) {
		mEditor.putString(number.preparedNumber, resp);
		mEditor.commit();

	}

	/**
	 * If "l" or "p" is missing, the JSONException is logged and reported as an unknown error.
	 */
	private void handleCreateResponseAsJson(String resp, RegistrationNumber number) {
		try {
			JSONObject jsonObject = new JSONObject(resp);
			String login = jsonObject.getString(JSON_RESPONSE_LOGIN);
			String password = jsonObject.getString(JSON_RESPONSE_PASSWORD);
			handleCreateResponseAsExisting(password, login, number);
		} catch (JSONException e) {
			Log.d("Registration Activity: error or not a JsonObject " + resp);
			e.printStackTrace();
			stateProvider.onUnknownError();
		}

	}

	/**
	 * When both values are present, 1100 is saved. handleSavedNumberState has no case for 1100, so
	 * a later step one sends a new request.
	 */
	private void handleCreateResponseAsExisting(String password, String login, RegistrationNumber number) {
		if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(login)) {
			stateProvider.onAccountAlreadyExists(login, password, number);
			saveSmsState(number, Integer.toString(REGISTRATION_NUMBER_STATE_ACTIVE));
		} else {
			stateProvider.onBadlyDeactivatedAccount();
			Log.d("SignUpByNumberHandler: login:" + login + " pass empty:" + StringUtils.isNullOrEmpty(password));
		}
	}

	public void registerStepTwo(RegistrationNumber number, String activationCode, boolean isUpdate) {
		sendRegisterStepTwoRequest(number, activationCode, isUpdate);
	}

	private void sendRegisterStepTwoRequest(final RegistrationNumber number, final String activationCode,
			final boolean isUpdate) {
		new Thread() {
			@Override
			public void run() {
				// Made locally and sent as "p". If the reply holds a login, the same password is
				// passed to onAccountActivated.
				String password = RegistrationUtils.generatePass();
				List<NameValuePair> params = createRegistrationStepTwoParameters(password, mDeviceId, number,
						activationCode);
				Log.d("SignUpByNumberHandler step 2");

				FastPostHttp http;
				String uri;
				if (isUpdate) {
					http = new FastPostHttpUserAuth();
					uri = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
				} else {
					http = new FastPostHttp();
					uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				}
				String resp;
				try {
					resp = http.request(params, uri);
					Log.d("response: " + resp);
					if (StringUtils.isNullOrEmpty(resp)) {
						resp = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					resp = handleResponseAsError();
				}
				// Seven or more characters mean the reply is the login. Exactly "200" after
				// trimming means a number update succeeded. Anything else, "001" included, goes to
				// the code handler.
				if (resp.length() >= 7) {
					handleFinalizeResponseAsSucces(password, resp, number);

				} else if (Integer.toString(HttpStatus.SC_OK).equals(resp.trim())) {
					handleRegisterNewNumberAsSuccess(number);
				} else {
					handleFinalizeResponseAsCode(resp);
				}
			};
		}.start();
	}

	/**
	 * Nine pairs are added despite a starting capacity of eight. "d" joins manufacturer and model.
	 */
	final List<NameValuePair> createRegistrationStepTwoParameters(String password, String deviceId,
			RegistrationNumber number, String activationCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("p", password));
		params.add(new BasicNameValuePair("code", activationCode));
		return params;
	}

	/**
	 * onAccountActivationError fires before the specific callback on every path, so the listener
	 * always gets two calls. A code of 0 from bad text ends in onUnknownError.
	 */
	final void handleFinalizeResponseAsCode(String resp) {
		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(resp);
			Log.d("SignUpActivity: step 2 response code " + resp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stateProvider.onAccountActivationError();
		switch (errorCode) {
		case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
			stateProvider.onWrongAuthorizationCode();
			break;
		case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
			stateProvider.onTooManyAuthorizationAttempts();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}

	}

	/**
	 * resp is at least seven characters when this is called, so in practice only the password
	 * check decides the branch.
	 */
	final void handleFinalizeResponseAsSucces(String password, String resp, RegistrationNumber number) {
		if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(resp)) {
			setAccountActivated(password, resp, number);
		} else {
			stateProvider.onBadlyDeactivatedAccount();
		}
	}

	/**
	 * Login and password come from the stored settings, not from the reply, so the password made
	 * in step two is not used here.
	 */
	final void handleRegisterNewNumberAsSuccess(RegistrationNumber number) {
		String login = VippieApplication.getSettings().getUserName();
		String password = VippieApplication.getSettings().getPassword();
		setAccountActivated(password, login, number);
	}

	/**
	 * resp carries the login and is passed as the first argument of onAccountActivated. The
	 * number's state becomes 1100.
	 */
	private void setAccountActivated(String password, String resp, RegistrationNumber number) {
		stateProvider.onAccountActivated(resp, password, number);
		saveSmsState(number, Integer.toString(REGISTRATION_NUMBER_STATE_ACTIVE));
	}

	/**
	 * Sends a report for a number that got no code, with the result given to onFeedbackSent on the
	 * worker thread. It does not use saved state or polling.
	 */
	public void doNeverGot(final String number, final String deviceId, final String email) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>(6);
				params.add(new BasicNameValuePair("pn", number));
				params.add(new BasicNameValuePair("os", "and"));
				params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
				// Unlike step two, only Build.DEVICE is sent here, not manufacturer and model.
				params.add(new BasicNameValuePair("d", Build.DEVICE));
				params.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				params.add(new BasicNameValuePair("udid", deviceId));
				params.add(new BasicNameValuePair("em", email));
				FastPostHttp http = new FastPostHttp();
				String resp;
				try {
					resp = http.request(params, VippieApplication.getWAServersProvider().createUri(WS_NEVER_GOT_LINK));
					Log.d("FeedbackActivity: feedback send response" + resp);
					// Unlike step two, this compares without trim. On an exception the
					// failure callback fires.
					if (Integer.toString(HttpStatus.SC_OK).equals(resp)) {
						stateProvider.onFeedbackSent(true);
					} else {
						stateProvider.onFeedbackSent(false);
					}
				} catch (Exception e1) {
					Log.e("Error setting voicemail attachmend send email ", e1);
					stateProvider.onFeedbackSent(false);

				}

			};
		}.start();
	}

	/**
	 * Listener that does nothing, installed by the one-argument constructor so the handler can run
	 * before setStateProvider is called.
	 */
	private ISignUpByNumberStateProvider getEmptyStateProvider() {
		return new ISignUpByNumberStateProvider() {

			@Override
			public void onWrongNumberSmsSentError() {
			}

			@Override
			public void onWrongAuthorizationCode() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onTooManySmsRequests(RegistrationNumber number) {
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
			}

			@Override
			public void onSmsState(Boolean apiError, RegistrationNumber number) {
			}

			@Override
			public void onSmsPending(RegistrationNumber number) {
			}

			@Override
			public void onRegistrationStepOneResponse() {
			}

			@Override
			public void onRedistrationStepTwoResponse() {
			}

			@Override
			public void onFeedbackSent(boolean success) {
			}

			@Override
			public void onConnectionError() {
			}

			@Override
			public void onCallbackUsed(RegistrationNumber number) {
			}

			@Override
			public void onCallbackStarted() {
			}

			@Override
			public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onApiErrorSmsSentError() {
			}

			@Override
			public void onAccountAlreadyExists(String login, String password, RegistrationNumber number) {
				Log.d("");
			}

			@Override
			public void onAccountActivated(String login, String password, RegistrationNumber number) {
			}

			@Override
			public void onAccountActivationError() {
			}

			@Override
			public void onAlreadyExistNumberError() {
			}

			@Override
			public void onAlreadyAssignedNumberError() {
			}

			@Override
			public void onNoAccountForNumber(RegistrationNumber number) {
			}

			@Override
			public void seServerInternalError() {
			}
		};
	}

}
