/*
 * Drives sign-up or phone-number update by mobile number as a small state machine. The user types
 * a number, confirms an SMS (or a call), and then enters the code received, which can also be
 * picked up automatically from an incoming or stored SMS. Requests go through a
 * SignUpByNumberHandler, whose results come back through the state-provider callbacks built here.
 * Each callback posts UI work through mHandler, usually dismissing the progress dialog and moving
 * RegistrationActivityStateHandler to a new state. Each state then decides which sections are
 * visible, and entering SENT or PENDING starts a 60-second countdown.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Arrays;
import java.util.List;

import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationDialogProvider.DialogListener;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.widget.DefocusableEditText;

/**
 * Shared state lives in the view fields, the init number and ISO values, and the isPhoneNumberAdd
 * flag, all read by the click listeners and the state handler.
 */
@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {
	public static final String ACTION_LOGIN = "action_login";
	public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";
	private static final String ITALY_CC = "39";
	private static final String KAZAKHSTAN_CC = "7";
	private static final String NORWAY_CC = "47";
	public static final int NUMBER_MAX_LENGTH = 15;
	public static final int NUMBER_MIN_LENGTH = 5;
	private static final String REGISTRATION_NUMBER_EXTRA = "registration_number_extra";
	private static final String REGISTRATION_STATE_EXTRA = "registration_state_extra";
	private static final int REGISTRATION_TIMEOUT = 60000;
	private static final int REGISTRATION_TIMEOUT_TICK = 1000;
	private static final String dialogTextFormat = "%s +%s %s";
	/**
	 * Country prefixes that normalizeRawNumber keeps at the front of a number instead of stripping
	 * them; they are matched with equals against the chosen prefix.
	 */
	private static List<String> mSpecificCC = Arrays.asList(KAZAKHSTAN_CC, NORWAY_CC, ITALY_CC);
	LinearLayout mActivateSend;
	private ActivationCodeReceiver mActivationSMSReceiver;

	IOnRegistrationBtnListener mCallback;
	TextView mCc;
	DefocusableEditText mCode;
	TableRow mCodeSection;
	TextView mCodeSent;
	private ViewGroup mContainer;
	TextView mCountdown;
	private RegistrationTimeoutCounter mCounter;
	LinearLayout mCreateSend;
	TextView mInfo;
	DefocusableEditText mNumber;
	LinearLayout mNumberFrame;
	LinearLayout mRequestCall;
	SignUpByNumberHandler mSignUpByNumberHandler;

	/**
	 * Created with the fragment, so its state starts at ZERO. It ignores every state change until
	 * open() is called.
	 */
	protected RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler(this);

	// Set once the callback has been used
	boolean isCallbackUsed = false;
	/**
	 * Passed unchanged to both registerStepOne and registerStepTwo. It is computed once in
	 * onCreateView.
	 */
	boolean isPhoneNumberAdd = false;

	/**
	 * Puts the number under the key that setupRegistrationData reads. That method reads it from
	 * the fragment's arguments Bundle, not from the activity intent.
	 */
	public static Intent setPredefinedNumberExtra(Intent intent, RegistrationNumber num) {
		return intent.putExtra(REGISTRATION_NUMBER_EXTRA, num);
	}

	/**
	 * onCreateView reads this extra from the activity intent as the first state; it defaults to
	 * ZERO when absent.
	 */
	public static Intent setPredefinedStateExtra(Intent intent, int registrationState) {
		return intent.putExtra(REGISTRATION_STATE_EXTRA, registrationState);
	}

	/**
	 * An intent carrying this action makes the fragment pass isPhoneNumberAdd = true to the
	 * handler.
	 */
	public static Intent addNumberUpdateAction(Intent intent) {
		return intent.setAction(ACTION_UPDATE_PHONE_NUMBER);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_number;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super builds the view from getLayoutID(); the container is kept so replaceFragment can
		// reuse its id.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mContainer = container;

		mActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", device Id is: " + mDeviceId);

		// Either the intent action or a subclass override of isPhoneNumberAdd() switches on update
		// mode.
		isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(mActivity.getIntent().getAction()) || isPhoneNumberAdd();

		// Order matters here. The handler must exist before the listeners can use it, and the
		// views must be looked up before the listeners and the state handler touch them. The
		// argument data is only stored at this point; the number field is filled later when START
		// is entered.
		setupRegistrationHandler();
		setupActivityLayout(view);
		setupRegistrationData(getArguments());
		setupListeners();

		// open() must come before setRegistrationState, otherwise the initial state would be
		// silently dropped.
		mStatehandler.open();
		int stage = mActivity.getIntent().getIntExtra(REGISTRATION_STATE_EXTRA,
				RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);
		mStatehandler.setRegistrationState(stage);

		// Focus and editor listeners are attached last, after the initial state is applied.
		setupFieldsActions();
		return view;
	}

	/**
	 * Does nothing unless the Bundle holds a RegistrationNumber. When it does, the number field
	 * and country are refreshed from the new values.
	 */
	public void setRegistrationArguments(Bundle args) {
		if (setupRegistrationData(args)) {
			setupPhoneNumber();
			setupCountryArgument();
			if (mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
				// Registration was done without proper activity state change.
				mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupCountryArgument();
	}

	/**
	 * An empty ISO, the default value, leaves the country selection unchanged.
	 */
	private void setupCountryArgument() {
		int ccLength = mInitIsoValue.length();
		if (ccLength > 0) {
			setCountryFromIso(mInitIsoValue, false);
		}
	}

	/**
	 * Only stores the raw number and ISO in the init fields and reports whether they were present.
	 * Showing them is left to setupPhoneNumber and setupCountryArgument.
	 */
	private boolean setupRegistrationData(Bundle args) {
		if (args != null) {
			RegistrationNumber number = args.getParcelable(REGISTRATION_NUMBER_EXTRA);
			if (number != null) {
				setNumber(number.rawNumber);
				setCountry(number.countryIso);
				return true;
			}
		}
		return false;
	}

	/**
	 * Subclasses override this to force update mode without the intent action.
	 */
	protected boolean isPhoneNumberAdd() {
		return false;
	}

	private void setupFieldsActions() {
		// The first focus on the number field while in ZERO moves the screen to START and tells
		// the activity. Later focus changes do nothing here.
		mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int registrationState = mStatehandler.getRegistrationState();
				if (registrationState == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
					mCallback.onRegistrationZeroStep(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
				}
			}
		});

		// The keyboard's Next key on the number field acts like tapping the send button.
		mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mCreateSend.performClick();
					return true;
				}
				return false;
			}
		});

		// The keyboard's Go key on the code field acts like tapping the activate button.
		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					mActivateSend.performClick();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mStatehandler.open();
		// When the handler reports an SMS already sent for the number now in the field, the inbox
		// is read once to fill in the code, for example after the app was left while waiting.
		if (mSignUpByNumberHandler.wasSmsSent(getNumberFromTextView())) {
			readActivationCodeFromInbox();
		}

		// Registered on every resume and unregistered in onPause, so SMS are only watched while
		// the fragment is in the foreground.
		registerActivationCodeReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement IOnRegistrationBtnListener. If it does not,
			// attaching fails at once with a descriptive ClassCastException.
			mCallback = (IOnRegistrationBtnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterActivationCodeReceiver();
		// After close(), state callbacks that arrive while paused still dismiss dialogs but cannot
		// change the visible state until onResume reopens the handler.
		mStatehandler.close();
		mSignUpByNumberHandler.close();
	}

	private void setupListeners() {
		setupCreateSendListener();
		setupActivateSendListener();
	}

	protected void replaceFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Added to the back stack so the back key returns to this number screen.
		ft.addToBackStack(null);

		Fragment fragment = new unique.packagename.registration.id.RegistrationFragment();
		// Uses the container captured in onCreateView, so onCreateView must have run with a
		// non-null container.
		ft.replace(mContainer.getId(), fragment);
		ft.commit();
	}

	private void setupCreateSendListener() {
		mCreateSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the keyboard
				hideKeyboard();
				// Change country icon and prefix when the number starts with '+' and a correct prefix.
				checkInputCountry();

				mNumber.clearFocus();

				// The number is normalised against the chosen prefix. For example, "0601 234 567"
				// with prefix 48 becomes "601234567".
				final RegistrationNumber registrationNumber = new RegistrationNumber(getChosenCountryIso(),
						getChosenCountryPrefix(), getRawNumberNormalized());

				// Length is checked on the normalised number, which has no country code unless the
				// prefix is in mSpecificCC.
				if (isNumberProperLength(registrationNumber.rawNumber)) {
					showSmsAskDialog(registrationNumber);
					// The callback button is armed with this same number here, although it only
					// becomes visible later, in SENT_TIMEOUT. Each press of send replaces the
					// captured number.
					setupCallbackBtnListener(registrationNumber);
				} else {
					showWrongLengthError();
				}
			}
		});
	}

	protected void setupCallbackBtnListener(final RegistrationNumber number) {
		mRequestCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallbackAskDialog(number);
			}
		});
	}

	final void checkInputCountry() {
		// Yields a country only when the typed text carries a recognisable country code. Otherwise
		// nothing changes.
		PhoneNumberUtil.Country countryChecked = checkNumberCountry(getNumberFromTextView());
		if (countryChecked != null) {
			setCountryFromIso(countryChecked.getIso(), true);
			// Rewrites the field without the detected country code, so that the later
			// normalisation does not see it twice.
			mNumber.setText(PhoneNumberVippie.getRawNumber(getNumberFromTextView(),
					String.valueOf(countryChecked.getCountryCode())));

		}
	}

	public static void setWrongLenghtError(EditText number) {
		CharSequence error = number.getContext().getString(R.string.registration_wrong_number_length);
		number.setError(error);
	}

	final void showWrongLengthError() {
		setWrongLenghtError(mNumber);
	}

	/**
	 * Bounds are inclusive: 5 to 15 characters. For example, "1234" fails and "601234567" (9)
	 * passes.
	 */
	public static boolean isNumberProperLength(String rawNumber) {
		int lenght = rawNumber.length();
		return lenght >= NUMBER_MIN_LENGTH && lenght <= NUMBER_MAX_LENGTH;

	}

	private void setupActivateSendListener() {

		mActivateSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String authCode = mCode.getText().toString();

				// An invalid code never reaches the server; the error is shown on the code field
				// instead.
				if (RegistrationUtils.isCodeValid(authCode)) {
					// This state cancels the countdown and disables the activate button until a
					// step-two callback changes the state again.
					mStatehandler.setRegistrationState(
							RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
					// The number is rebuilt from the current field and country, the same way as
					// when the SMS was requested.
					RegistrationNumber activationNumber = new RegistrationNumber(getChosenCountryIso(),
							getChosenCountryPrefix(), getRawNumberNormalized());
					mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title),
							getText(R.string.please_wait));

					mSignUpByNumberHandler.registerStepTwo(activationNumber, authCode, isPhoneNumberAdd);

				} else {
					mCode.setError(getText(R.string.registration_invalid_verification_code));
				}
			}
		});
	}

	/**
	 * Called each time START is entered. It overwrites the number field with the init number, or,
	 * when that is empty, with the base class's number without the country code.
	 */
	final void setupPhoneNumber() {
		String phoneNumber = mInitNumberValue;
		int phoneNumberLength = phoneNumber.length();
		if (phoneNumberLength == 0) {
			// If no phone number was passed as argument, use the one without country code
			phoneNumber = getPhoneNumberWithoutCc();
		}
		mNumber.setText(phoneNumber);
	}

	private void setupActivityLayout(View view) {
		mNumber = (DefocusableEditText) view.findViewById(R.id.registration_phone_number_value);
		mNumberFrame = (LinearLayout) view.findViewById(R.id.registration_phone_number_frame);
		mCode = (DefocusableEditText) view.findViewById(R.id.verification_code_value);
		mCc = (TextView) view.findViewById(R.id.registration_country_code_value);

		mCreateSend = (LinearLayout) view.findViewById(R.id.registration_register_button);
		mActivateSend = (LinearLayout) view.findViewById(R.id.registration_send_code_button);
		mRequestCall = (LinearLayout) view.findViewById(R.id.registration_start_callback);
		mCodeSection = (TableRow) view.findViewById(R.id.verification_code_section);

		mCodeSent = (TextView) view.findViewById(R.id.registration_code_sent);
		mCountdown = (TextView) view.findViewById(R.id.registration_countdown);

		mInfo = (TextView) view.findViewById(R.id.registration_create_info);

	}

	/**
	 * The handler is opened with the device id before any step is requested. onPause closes it.
	 */
	private void setupRegistrationHandler() {
		ISignUpByNumberStateProvider mStateProvider = createStateProvider();
		mSignUpByNumberHandler = new SignUpByNumberHandler(mActivity, mStateProvider);
		mSignUpByNumberHandler.open(mDeviceId);
	}

	/**
	 * Every callback does its work inside mHandler.post with a label string, and most begin by
	 * dismissing the progress dialog opened before the request.
	 */
	private ISignUpByNumberStateProvider createStateProvider() {
		ISignUpByNumberStateProvider stateProvider = new ISignUpByNumberStateProvider() {
			@Override
			public void onRegistrationStepOneResponse() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onRegistrationStepOneResponse");
			}

			@Override
			public void onRedistrationStepTwoResponse() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onRegistrationStepTwoResponse");
			}

			@Override
			public void onAccountAlreadyExists(final String login, final String password,
					final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						showExistingAccountDialog(login, password, "", number);
					}
				}, "onAccountAlreadyExists");
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
					}
				}, "onBadlyDeactivatedAccount");
			}

			@Override
			public void onApiErrorSmsSentError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
					}
				}, "onApiErrorSmsSentError");
			}

			@Override
			public void onWrongNumberSmsSentError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
					}
				}, "onWrongNumberSmsSentError");
			}

			@Override
			public void onBlacklistedNumberSmsSentError(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						showCallbackAskDialog(number);
					}
				}, "onBlacklistedNumberSmsSentError");
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity,
								getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG).show();
					}
				}, "onConnectionError");
			}

			@Override
			public void seServerInternalError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onUnknownError");
			}

			@Override
			public void onUnknownError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onUnknownError");
			}

			@Override
			public void onTooManySmsRequests(final RegistrationNumber number) {
				// Shows the error and then offers the call path as an alternative to SMS.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity,
								getText(R.string.registration_too_many_sms_request_from_the_same_device),
								Toast.LENGTH_LONG).show();
						showCallbackAskDialog(number);
					}
				}, "onTooManySmsRequests");
			}

			@Override
			public void onWrongAuthorizationCode() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity,
								getText(R.string.registration_wrong_authorisation_code),
								Toast.LENGTH_LONG).show();
					}
				}, "onWrongAuthorizationCode");
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity,
								getText(R.string.registration_too_many_authorisation_attempts),
								Toast.LENGTH_LONG).show();
					}
				}, "onTooManyAuthorizationAttempts");
			}

			@Override
			public void onSmsState(final Boolean state, final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A true state means the SMS went out, so the screen switches to code
						// entry and starts the countdown. A false state falls back to offering a
						// call.
						if (state) {
							cancelProgressDialog();
							mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
						} else {
							cancelProgressDialog();
							showCallbackAskDialog(number);
						}
					}
				}, "onSmsState");
			}

			@Override
			public void onSmsPending(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// Pending is displayed the same as sent: code entry plus a fresh
						// countdown.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				}, "onSmsPending");
			}

			@Override
			public void onAccountActivated(final String login, final String password, final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						showAccountActivated(login, password, "", number);
					}
				}, "onAccountActivated");
			}

			@Override
			public void onCallbackUsed(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// The flag is set before the dialog opens, so it holds as soon as the
						// feedback form is visible.
						isCallbackUsed = true;
						showFeedbackSendDialog(number);
					}
				}, "onCallbackUsed");
			}

			@Override
			public void onFeedbackSent(final boolean success) {
				// Unlike the other callbacks, this one does not touch the progress dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, (success) ? getText(R.string.registration_we_will_get)
								: getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG).show();
					}
				}, "onFeedbackSent");
			}

			@Override
			public void onCallbackStarted() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_callback_started), Toast.LENGTH_LONG)
								.show();
						// PENDING shares the SENT layout, so the code field appears and the
						// 60-second countdown restarts.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
					}
				}, "onCallbackStarted");
			}

			@Override
			public void onNoAccountForNumber(final RegistrationNumber number) {
			}

			@Override
			public void onAccountActivationError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// Going back to SENT re-enables the activate button that CODE_BTN_PRESSED
						// disabled, and restarts the countdown.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				}, "onAccountActivationError");
			}

			@Override
			public void onAlreadyExistNumberError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_already_exist_number),
								Toast.LENGTH_LONG).show();
					}
				}, "onAlreadyExistNumberError");
			}

			@Override
			public void onAlreadyAssignedNumberError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_already_assigned_number),
								Toast.LENGTH_LONG).show();
					}
				}, "onAlreadyAssignedNumberError");
			}
		};
		return stateProvider;
	}

	private String getNumberFromTextView() {
		return mNumber.getText().toString();
	}

	protected final String getRawNumberNormalized() {
		return normalizeRawNumber(getNumberFromTextView(), getChosenCountryPrefix());
	}

	/**
	 * Example: "+48 601 234 567" with prefix 48 is reduced to "48601234567" and then loses the
	 * leading 48, giving "601234567". With prefix 39, which is in mSpecificCC, "06 1234 5678"
	 * becomes "39612345678" and keeps its 39. Only the first occurrence of the prefix is removed,
	 * and only when the number starts with it.
	 */
	public static String normalizeRawNumber(String rawNumber, String chosenCountryPrefix) {
		String normalizeNumber = prepareNumberForRegistration(rawNumber, chosenCountryPrefix);
		boolean specificCC = isSpecificCC(chosenCountryPrefix);
		if (normalizeNumber.startsWith(chosenCountryPrefix) && !specificCC) {
			normalizeNumber = normalizeNumber.replaceFirst(chosenCountryPrefix, "");
		}
		return normalizeNumber;
	}

	private static String prepareNumberForRegistration(String rawNumber, String chosenCountryPrefix) {
		// Every non-digit, spaces and '+' included, is removed before the prefix rules run.
		rawNumber = rawNumber.replaceAll("\\D", "");
		if (rawNumber.startsWith("+")) {
			rawNumber = rawNumber.substring(1);
		} else if (rawNumber.startsWith("00")) {
			// Numbers may be typed with 00 instead of '+'
			rawNumber = rawNumber.substring(2);
		} else if (rawNumber.startsWith("011")) {
			rawNumber = rawNumber.substring(3);
		} else if (rawNumber.startsWith("0")) {
			rawNumber = chosenCountryPrefix + rawNumber.substring(1);
		}
		return rawNumber;
	}

	/**
	 * Exact string match against the list, so "39" matches but "390" or " 39" does not.
	 */
	public static boolean isSpecificCC(String chosenCountryPrefix) {
		for (String spec : mSpecificCC) {
			if (spec.equals(chosenCountryPrefix)) {
				return true;
			}
		}
		return false;
	}

	protected void showSmsAskDialog(final RegistrationNumber number) {

		String dialogText = prepareSmsAskNumber(number);

		DialogListener listener = new DialogListener() {
			@Override
			public void onPositive(DialogInterface dialog, Object... params) {
				// The progress dialog opened here stays up until a step-one callback posts
				// cancelProgressDialog.
				fireSendSms(number);
				mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title),
						getText(R.string.please_wait));
				dialog.cancel();
			}

			@Override
			public void onNegative(DialogInterface dialog) {

			}
		};

		AlertDialog dialog = RegistrationDialogProvider.getSmsSendAlertDialog(mActivity, dialogText, listener).show();
		dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Formats the number as "+" plus the country code, a space, and the raw number, for example
	 * "+48 601234567". Both the SMS and the call confirmation dialogs use it.
	 */
	public String prepareSmsAskNumber(RegistrationNumber regNumber) {
		String cc = "+" + regNumber.countryCode;
		return cc + " " + regNumber.rawNumber;
	}

	protected final void fireSendSms(RegistrationNumber number) {

		// Step one by SMS. It differs from registrationCall only in the second argument, "-1" here
		// and "-2" there.
		mSignUpByNumberHandler.registerStepOne(number, "-1", isPhoneNumberAdd);
	}

	protected void showCallbackAskDialog(final RegistrationNumber number) {

		String dialogText = prepareSmsAskNumber(number);
		DialogListener clickListener = new DialogListener() {

			@Override
			public void onPositive(DialogInterface dialog, Object... params) {
				// No progress dialog is shown for the call request. The result arrives through
				// onCallbackStarted or one of the error callbacks.
				registrationCall(number);
				dialog.cancel();
			}

			@Override
			public void onNegative(DialogInterface dialog) {

			}
		};

		AlertDialog dialog = RegistrationDialogProvider.getCallbackStartDialog(mActivity, dialogText, clickListener)
				.show();
		dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
	}

	protected final void registrationCall(final RegistrationNumber number) {
		mSignUpByNumberHandler.registerStepOne(number, "-2", isPhoneNumberAdd);

	}

	final void showFeedbackSendDialog(final RegistrationNumber number) {
		DialogListener clickListener = new DialogListener() {

			@Override
			public void onPositive(DialogInterface dialog, Object... params) {
				// The dialog provider is expected to pass the typed comment as the first
				// parameter; any other type fails this cast.
				String comment = (String) params[0];
				sendNeverGot(comment, number);
				dialog.cancel();

			}

			@Override
			public void onNegative(DialogInterface dialog) {

			}
		};

		// Unlike the other two dialogs, this one has its width set before it is shown.
		AlertDialog dialog = RegistrationDialogProvider.getFeedbackDialog(mActivity, clickListener);
		dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();

	}

	final void sendNeverGot(String comment, final RegistrationNumber number) {
		// Uses the number's preparedNumber field rather than rawNumber, together with this
		// device's id.
		mSignUpByNumberHandler.doNeverGot(number.preparedNumber, mDeviceId, comment);
	}

	private void readActivationCodeFromInbox() {
		// A null result means no code was found, and the field is left as it is.
		String activationCode = new ActivationCodeFromSms().readActivationCodeFromInbox(getActivity());
		if (activationCode != null) {
			mCode.setText(activationCode);
			Toast.makeText(mActivity, getResources().getText(R.string.account_activation_sms_obtained),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void registerActivationCodeReceiver() {
		try {
			mActivationSMSReceiver = new ActivationCodeReceiver(this);
			// Listens for incoming SMS with priority 4. Any failure to register is only logged, so
			// automatic code entry is then simply unavailable.
			IntentFilter activationCodeReq = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			activationCodeReq.setPriority(4);
			mActivity.registerReceiver(mActivationSMSReceiver, activationCodeReq);
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			// Clearing the field after a successful unregister lets onResume create a fresh
			// receiver.
			mActivity.unregisterReceiver(mActivationSMSReceiver);
			mActivationSMSReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	/**
	 * Any running timer is cancelled first, so only one countdown ticks. Each entry into SENT or
	 * PENDING restarts from 60 s with 1 s ticks.
	 */
	protected void fireCountdown() {
		if (mCounter != null) {
			mCounter.cancel();
		}
		mCounter = new RegistrationTimeoutCounter(this, REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
		mCounter.start();
	}

	/**
	 * Cancelling stops onFinish from firing, so the screen stays in its current state rather than
	 * moving to SENT_TIMEOUT.
	 */
	protected void finishCounter() {
		if (mCounter != null) {
			try {
				mCounter.cancel();
			} catch (Exception e) {
				Log.w("RegistrationActivityStepTwo error finish counter: ", e);
			}
		}
	}

	class ActivationCodeReceiver extends ActivationCodeFromSmsBroadcastReceiver {

		final RegistrationFragment fragment;

		ActivationCodeReceiver(RegistrationFragment fragment) {
			super();
			this.fragment = fragment;
		}

		@Override
		protected String onIncomingSms(Context context, SmsMessage[] sms) {
			// The base class extracts the code. Only a non-empty result fills the field, cancels
			// the countdown and shows a toast, and the code is returned either way.
			String activationCode = super.onIncomingSms(context, sms);
			if (activationCode != null && !"".equals(activationCode)) {
				fragment.mCode.setText(activationCode);
				fragment.finishCounter();
				Toast.makeText(fragment.mActivity,
						fragment.getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT)
						.show();
			}
			return activationCode;
		}
	}

	/**
	 * Maps each state number to the visibility of every section. States are ZERO (number only, no
	 * country), START (number entry with send), SENT or PENDING (code entry with countdown),
	 * SENT_TIMEOUT (code entry with call button) and CODE_BTN_PRESSED (waiting for the server).
	 */
	public class RegistrationActivityStateHandler {
		public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 0x6;
		public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 0x5;
		public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 0x4;
		public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 0x9;
		public static final int REGISTRATION_STATE_PENDING = 0x7;
		public static final int REGISTRATION_STATE_PROBLEM = 0x8;
		public static final int REGISTRATION_STATE_SENT = 0x2;
		public static final int REGISTRATION_STATE_SENT_TIMEOUT = 0x3;
		public static final int REGISTRATION_STATE_START = 0x1;
		public static final int REGISTRATION_STATE_ZERO = 0xA;

		final RegistrationFragment fragment;

		/**
		 * Gates setRegistrationState. It is true between open() and close(), which the fragment
		 * ties to onCreateView/onResume and onPause.
		 */
		private boolean mWorking;
		private int mRegistrationState;

		protected RegistrationActivityStateHandler(RegistrationFragment fragment) {
			this.fragment = fragment;
			mWorking = false;
			mRegistrationState = REGISTRATION_STATE_ZERO;
		}

		public void showErrorMessagePopup(String message) {
		}

		public void open() {
			mWorking = true;
		}

		public void close() {
			mWorking = false;
		}

		public int getRegistrationState() {
			return mRegistrationState;
		}

		/**
		 * While closed, the call is dropped completely, and even the stored state keeps its old
		 * value. An unknown state number is stored but changes no views.
		 */
		public void setRegistrationState(int state) {
			if (mWorking) {
				mRegistrationState = state;
				switch (state) {
					case REGISTRATION_STATE_START:
						setNumberSectionEnabled(true);
						// The number field is refilled from the init values every time START is
						// entered.
						fragment.setupPhoneNumber();

						fragment.mCreateSend.setVisibility(View.VISIBLE);

						fragment.mCodeSection.setVisibility(View.GONE);
						fragment.mActivateSend.setVisibility(View.GONE);
						fragment.mCodeSent.setVisibility(View.GONE);

						fragment.mRequestCall.setVisibility(View.GONE);
						fragment.mCountdown.setVisibility(View.GONE);

						fragment.mTermsSection.setVisibility(View.GONE);
						fragment.mInfo.setVisibility(View.GONE);
						fragment.mCc.setVisibility(View.VISIBLE);

						break;

					case REGISTRATION_STATE_PENDING:
					case REGISTRATION_STATE_SENT:
						// The countdown starts first. When it finishes, onFinish moves the screen
						// to SENT_TIMEOUT.
						fragment.fireCountdown();
						setNumberSectionEnabled(false);
						fragment.mCodeSection.setVisibility(View.VISIBLE);
						fragment.mActivateSend.setVisibility(View.VISIBLE);
						fragment.mActivateSend.setEnabled(true);

						fragment.mCodeSent.setVisibility(View.VISIBLE);
						fragment.mRequestCall.setVisibility(View.GONE);
						fragment.mCountdown.setVisibility(View.VISIBLE);

						fragment.mCreateSend.setVisibility(View.GONE);
						fragment.mTermsSection.setVisibility(View.GONE);
						fragment.mInfo.setVisibility(View.GONE);
						break;

					case REGISTRATION_STATE_SENT_TIMEOUT:
						// Only in this state does the call button become visible, wired to the
						// number captured at the last send.
						fragment.finishCounter();

						setNumberSectionEnabled(false);
						fragment.mCodeSection.setVisibility(View.VISIBLE);
						fragment.mActivateSend.setVisibility(View.VISIBLE);
						fragment.mActivateSend.setEnabled(true);

						fragment.mCodeSent.setVisibility(View.GONE);
						fragment.mRequestCall.setVisibility(View.VISIBLE);
						fragment.mCountdown.setVisibility(View.GONE);

						fragment.mCreateSend.setVisibility(View.GONE);
						fragment.mTermsSection.setVisibility(View.GONE);
						fragment.mInfo.setVisibility(View.GONE);
						break;

					case REGISTRATION_STATE_ZERO:
						setNumberSectionEnabled(true);
						// The country selector and code label are hidden, while the number frame
						// stays visible through setNumberSectionEnabled(true).
						fragment.mCountriesSpinnerFrame.setVisibility(View.GONE);
						fragment.mCc.setVisibility(View.GONE);

						fragment.mCreateSend.setVisibility(View.GONE);
						fragment.mCodeSection.setVisibility(View.GONE);
						fragment.mActivateSend.setVisibility(View.GONE);
						fragment.mCodeSent.setVisibility(View.GONE);
						fragment.mRequestCall.setVisibility(View.GONE);
						fragment.mCountdown.setVisibility(View.GONE);
						fragment.mTermsSection.setVisibility(View.GONE);
						fragment.mInfo.setVisibility(View.GONE);

						fragment.mCc.setVisibility(View.GONE);

						// Overrides the enabled background that setNumberSectionEnabled(true) just
						// gave the number field.
						setTextBg(fragment.mNumber, false);

						break;

					case REGISTRATION_STATE_CODE_BTN_PRESSED:
						fragment.finishCounter();

						setNumberSectionEnabled(false);
						fragment.mCodeSection.setVisibility(View.VISIBLE);
						fragment.mActivateSend.setVisibility(View.VISIBLE);
						// The button stays visible but cannot be pressed again until a callback
						// moves the state back to SENT.
						fragment.mActivateSend.setEnabled(false);
						fragment.mCodeSent.setVisibility(View.GONE);
						fragment.mRequestCall.setVisibility(View.GONE);
						fragment.mCountdown.setVisibility(View.GONE);

						fragment.mCreateSend.setVisibility(View.GONE);
						fragment.mTermsSection.setVisibility(View.GONE);
						fragment.mInfo.setVisibility(View.GONE);
						break;
						
					default:
						break;
				}
			}
		}

		/**
		 * Toggles the number frame and country spinner frame between VISIBLE and GONE, along with
		 * the spinner's enabled state, the field backgrounds and the number text colour.
		 */
		private void setNumberSectionEnabled(boolean enabled) {
			final int visibility = enabled ? View.VISIBLE : View.GONE;
			fragment.mNumberFrame.setVisibility(visibility);
			fragment.mCountriesSpinnerFrame.setVisibility(visibility);
			setTextBg(fragment.mNumber, enabled);
			setTextBg(fragment.mCc, enabled);

			if (enabled) {
				fragment.mCountriesSpinner.setEnabled(enabled);
				fragment.mNumber.setTextColor(fragment.mActivity.getResources().getColor(R.color.registration_number));
			} else {
				fragment.mCountriesSpinner.setEnabled(enabled);
				fragment.mNumber.setTextColor(fragment.mActivity.getResources().getColor(
						R.color.registration_number_disabled));
			}
		}

		/**
		 * The pink field background marks an editable field; the holo light background marks a
		 * locked one.
		 */
		private void setTextBg(TextView v, boolean enabled) {
			if (enabled) {
				v.setBackgroundResource(R.drawable.textfield_default_pink);
			} else {
				v.setBackgroundResource(R.drawable.textfield_default_holo_light);
			}
		}
	}

	class RegistrationTimeoutCounter extends CountDownTimer {

		final RegistrationFragment fragment;

		public RegistrationTimeoutCounter(RegistrationFragment fragment, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.fragment = fragment;
		}

		/**
		 * Runs when the full 60 s passes without a cancel.
		 */
		@Override
		public void onFinish() {
			fragment.mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			// Shows whole seconds left using integer division. For example, 42,500 ms left
			// displays "42s".
			fragment.mCountdown.setText(formatSecondsLeft((int) (millisUntilFinished / 1000)));
		}

		private String formatSecondsLeft(int seconds) {
			return seconds + "s";
		}

		/**
		 * Formats seconds as mm:ss with zero padding. For example, 9 gives "00:09" and 75 gives
		 * "01:15".
		 */
		private String convertToTime(int seconds) {
			Integer temp;
			String value = "";
			if (seconds < 60) {
				if (seconds < 10) {
					value += "00:0" + seconds;
				} else {
					value += "00:" + seconds;
				}
			} else {
				temp = seconds / 60;
				if (temp.intValue() < 10) {
					value += "0" + temp + ":";
				} else {
					value += temp + ":";
				}
				temp = seconds % 60;
				if (temp.intValue() < 10) {
					value += "0" + temp;
				} else {
					value += temp;
				}
			}
			return value;
		}

	}

	@Override
	protected void onCountryPicked(int position, String value) {
		// The code label shows the picked country code with a leading '+', for example "+48".
		mCc.setText("+" + value);
	}

	@Override
	public String getName(Context context) {

		return null;
	}

	/**
	 * Stores the number only; setupPhoneNumber puts it into the field when START is entered.
	 */
	public void setNumber(String number) {
		this.mInitNumberValue = number;
	}

	/**
	 * Defaults to empty so that setupPhoneNumber falls back to the base class's number.
	 */
	private String mInitNumberValue = "";

	/**
	 * Stores the ISO only; setupCountryArgument applies it when it is non-empty.
	 */
	public void setCountry(String iso) {
		this.mInitIsoValue = iso;
	}

	private String mInitIsoValue = "";
}
