/*
 * Runs a sign-up screen where the user registers with a username, password and email instead of a
 * phone number. onViewCreated binds the four text fields and adds focus-loss checks that put
 * inline errors on them. It also wires buttons for registering, for the legal pages and for
 * switching screens. Each time field values are needed they are read fresh from the widgets into a
 * new RegistrationParameters, and the spinner's selected country becomes a RegistrationNumber with
 * no phone number. Registering and screen switches go to the host only when it is a
 * SignUpActivity; otherwise those clicks do nothing.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

public class SignUpByLoginFragment extends Fragment {
	private static final String TAG = SignUpByLoginFragment.class.getSimpleName();

	/**
	 * These are bound in onViewCreated. getRegistrationParams and the focus listeners read them,
	 * so neither may run before the view exists.
	 */
	EditText username;
	EditText email;
	EditText password;
	EditText confirmPassword;

	//NOTE: Spinner with ISO codes
	private Spinner countriesSpinner;
	/**
	 * Maps a spinner position to a country code and an ISO; both getChosen methods index it with
	 * the spinner's current selection.
	 */
	private LoginCountryAdapter countriesAdapter;

	public SignUpByLoginFragment() {
		//NOP - required by Android
	}

	public static SignUpByLoginFragment newInstance() {
		return new SignUpByLoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.sign_up_by_username_fragment, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		email = (EditText) view.findViewById(R.id.email);
		username = (EditText) view.findViewById(R.id.username);
		password = (EditText) view.findViewById(R.id.password);
		confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
		// Listeners are attached only after all four fields are bound, because each listener reads
		// every field through getRegistrationParams.
		setupInputFieldsListeners();

		View registerBtn = view.findViewById(R.id.button_continue);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation is forced here, so an invalid field shows a toast and leaves isValid
				// false. The number built next holds only the country, so its isEmailRegister is
				// true and its preparedNumber is empty.
				RegistrationParameters registrationParams = getRegistrationParams(true);
				RegistrationNumber registrationNumber = getRegistrationNumber();
				// Nothing is sent unless all checks passed; on failure the user sees only the
				// toast.
				if(registrationParams.isValid) {
					register(registrationParams, registrationNumber);
				}
			}
		});

		View legalInfoBtn = view.findViewById(R.id.sign_up_terms);
		legalInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLegalWebView();
			}
		});

		View privacyInfoButton = view.findViewById(R.id.sign_up_privacy);
		privacyInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicyWebView();
			}
		});

		TextView signUpByPhoneNumberButton = (TextView) view.findViewById(R.id.sign_up_by_phone_number);
		signUpByPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByNumberFragment();
				}
			}
		});

		View loginByEmailBtn = view.findViewById(R.id.login_by_email);
		loginByEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current field values unvalidated, so isValid and wasValidated stay
				// false, along with the selected country.
				if(getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openLogInByUsernameFragment(
							getRegistrationParams(false),
							getRegistrationNumber());
				}
			}
		});

		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		// Must run after countriesSpinner is bound, since setupCountriesSpiner sets its adapter
		// and selection.
		setupCountriesSpiner();
	}

	/**
	 * Fills the spinner from LoginCountryAdapter and preselects the row that the adapter returns
	 * for the SIM card's country ISO, without animation.
	 */
	protected void setupCountriesSpiner() {
		countriesAdapter = new LoginCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);

		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm.getSimCountryIso();
		setCountryFromIso(iso, false);
	}

	protected void setCountryFromIso(String iso, boolean animate) {
		int posByIso = countriesAdapter.findCountryPosByIso(iso);
		countriesSpinner.setSelection(posByIso, animate);
	}

	/**
	 * Each field is checked only when it loses focus. The result appears as an inline error on
	 * that field and is cleared with setError(null) once the field passes. No toasts are raised
	 * here, unlike the forced check behind the continue button.
	 */
	private void setupInputFieldsListeners() {
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					RegistrationParameters numberReg = getRegistrationParams(false);
					// isVippieIdValid returns a string resource id:
					// set_username_msg_username_correct means valid, and any other id is the
					// message to show.
					int validId = isVippieIdValid(numberReg.user);
					boolean isValidUsername = (validId == R.string.set_username_msg_username_correct);
					if (!isValidUsername) {
						String text = getValidityStringFormated(validId);
						username.setError(text);
					}
					else {
						username.setError(null);
					}
				}
			}
		});

		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					RegistrationParameters params = getRegistrationParams(false);
					boolean isValidPassword = isValidPassword(params.password, false);
					if (!isValidPassword) {
						String text = getString(R.string.registration_password_bad);
						password.setError(text);
					}
					else {
						password.setError(null);
					}
				}
			}
		});

		confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					RegistrationParameters params = getRegistrationParams(false);
					// Compares against the password field's current text, so a later edit to the
					// password leaves this error unchanged until the confirmation field loses
					// focus again.
					boolean arePasswordsMatching = arePasswordsMatching(params.password, params.passwordConf);
					if (!arePasswordsMatching) {
						String text = getString(R.string.registration_password_not_match);
						confirmPassword.setError(text);
					}
					else {
						confirmPassword.setError(null);
					}
				}
			}
		});

		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					RegistrationParameters params = getRegistrationParams(false);
					boolean isValidEmail = isValidEmail(params.email);
					if (!isValidEmail) {
						String text = getString(R.string.registration_invalid_email);
						email.setError(text);
					}
					else {
						email.setError(null);
					}
				}
			}
		});
	}

	/**
	 * Builds a new RegistrationParameters from the four fields on each call. With forceValidation
	 * false, isValid and wasValidated stay false. With true, the full check runs, toasting the
	 * first failure, and setValidity records the result.
	 */
	final RegistrationParameters getRegistrationParams(boolean forceValidation) {
		String userStr = username.getText().toString();
		String passwordStr = password.getText().toString();
		String passwordConfStr = confirmPassword.getText().toString();
		String emailStr = email.getText().toString();

		RegistrationParameters params = new RegistrationParameters(userStr, passwordStr, passwordConfStr, emailStr);
		if(forceValidation) {
			boolean isValid = areRegistrationParamsValid(params, true);
			params.setValidity(isValid);
		}

		return params;
	}

	/**
	 * Uses the two-argument constructor, so the result has empty raw and prepared numbers and
	 * isEmailRegister true.
	 */
	final RegistrationNumber getRegistrationNumber() {
		String countryCode = getChosenCountryCode();
		String countryIso = getChosenCountryIso();
		RegistrationNumber registrationNumber = new RegistrationNumber(countryIso, countryCode);
		return registrationNumber;
	}

	/**
	 * Reads the adapter at the spinner's current selection; getChosenCountryIso does the same for
	 * the ISO.
	 */
	protected String getChosenCountryCode() {
		int selectedIdx = countriesSpinner.getSelectedItemPosition();
		String countryCode = countriesAdapter.getCountryCode(selectedIdx);
		return countryCode;
	}

	protected String getChosenCountryIso() {
		int selectedIdx = countriesSpinner.getSelectedItemPosition();
		String countryIso = countriesAdapter.getCountryIso(selectedIdx);
		return countryIso;
	}

	/**
	 * With informAboutInvalidity false the same checks run silently and only the boolean is
	 * returned.
	 */
	protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean informAboutInvalidity) {
		// stops at the first invalid field, so only one message is shown
		return isValidUser(params.user, informAboutInvalidity)
				&& isValidPassword(params.password, informAboutInvalidity)
				&& arePasswordsMatching(params.password, params.passwordConf, informAboutInvalidity)
				&& isValidEmail(params.email, informAboutInvalidity);
	}

	/**
	 * Applies the same rule as the username focus listener, but reports a failure by toast, and
	 * only when asked.
	 */
	private boolean isValidUser(String user, boolean informAboutInvalidity) {
		int validId = SignUpByLoginFragment.isVippieIdValid(user);
		boolean isValidUsername = (validId == R.string.set_username_msg_username_correct);
		if (!isValidUsername) {
			if(informAboutInvalidity) {
				String text = getValidityStringFormated(validId);
				showInvalidToast(text);
			}
			return false;
		}

		return true;
	}

	/**
	 * Static, so it can be called without a fragment instance; it returns the explaining string
	 * resource id from VippieUserUtil.
	 */
	public static int isVippieIdValid(String username) {
		return VippieUserUtil.isVippieIdValidWithExplain(username);
	}

	/**
	 * Supplies the app name as both format arguments, e.g. a message with two %s placeholders gets
	 * the app name in each.
	 */
	protected String getValidityStringFormated(int validId) {
		String applicationName = getString(R.string.app_name);
		String text = getString(validId, applicationName, applicationName);
		return text;
	}

	final boolean isValidPassword(String password, boolean informAboutInvalidity) {
		boolean isValidPassword = VippieUserUtil.isValidPassword(password);
		if (!isValidPassword) {
			if(informAboutInvalidity) {
				String text = getString(R.string.registration_password_bad);
				showInvalidToast(text);
			}
			return false;
		}

		return true;
	}

	/**
	 * Uses the host activity as the context and LENGTH_LONG; callers reach it only when
	 * informAboutInvalidity is true.
	 */
	private void showInvalidToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Wraps the two-argument overload and adds an optional toast when the passwords differ.
	 */
	private boolean arePasswordsMatching(String pass, String confirmPass, boolean informAboutInvalidity) {
		boolean arePasswordsMatching = arePasswordsMatching(pass, confirmPass);
		if (!arePasswordsMatching) {
			if(informAboutInvalidity) {
				String text = getString(R.string.registration_password_not_match);
				showInvalidToast(text);
			}
			return false;
		}

		return true;
	}

	/**
	 * Exact, case-sensitive String.equals; pass must not be null, and callers here pass field
	 * text.
	 */
	final boolean arePasswordsMatching(String pass, String confirmPass) {
		boolean arePasswordsMatching = pass.equals(confirmPass);
		return arePasswordsMatching;
	}

	/**
	 * The validity rules are those of EmailValidator; the overload below adds the optional toast.
	 */
	final boolean isValidEmail(String email) {
		boolean isValidEmail = EmailValidator.isValidEmail(email);
		return isValidEmail;
	}

	private boolean isValidEmail(String email, boolean informAboutInvalidity) {
		boolean isValidEmail = isValidEmail(email);
		if (!isValidEmail) {
			if(informAboutInvalidity) {
				String text = getString(R.string.registration_invalid_email);
				showInvalidToast(text);
			}
			return false;
		}

		return true;
	}

	/**
	 * If the host is not a SignUpActivity, or getActivity() is null after detaching, instanceof is
	 * false and nothing happens.
	 */
	final void register(RegistrationParameters params, RegistrationNumber num) {
		if(getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).register(params, num);
		}
	}

	/**
	 * Opens the terms page in SimpleWebView using the dialer_eula URI, with registered-user scope
	 * set to false and zoom forcing set to true.
	 */
	protected void openLegalWebView() {
		String uri = getString(R.string.dialer_eula);
		Intent intent = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}

	/**
	 * Same as openLegalWebView except that the URI comes from dialer_privacy.
	 */
	protected void openPrivacyPolicyWebView() {
		String uri = getString(R.string.dialer_privacy);
		Intent intent = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}
}
