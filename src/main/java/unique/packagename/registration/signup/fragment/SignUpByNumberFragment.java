/*
 * Runs the phone-number step of sign-up: pre-fills a country spinner and number field from the
 * SIM, and on Continue sends a length-checked number to the host activity. onViewCreated wires the
 * buttons, builds the country adapter and then pre-fills the number, which reads that adapter.
 * Continue goes through signUp, which builds a RegistrationNumber from the chosen country and the
 * normalized text, then either hands it to SignUpActivity.fireSendSms or shows an error on the
 * field. The other buttons switch to the login fragment or open the terms or privacy page in
 * SimpleWebView.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpByNumberFragment extends Fragment {

	private static final String TAG = SignUpByNumberFragment.class
			.getSimpleName();

	public static final int NUMBER_MIN_LENGTH = 5;
	public static final int NUMBER_MAX_LENGTH = 15;

	private EditText number;
	private NumberCountryAdapter countriesAdapter;

	private Spinner countriesSpinner;

	public static SignUpByNumberFragment newInstance() {
		return new SignUpByNumberFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sign_up_by_number_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Listeners only read the spinner and field when clicked, so binding them before those
		// views are looked up is harmless.
		setupListeners(view);

		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		// Must run before getPhoneNumberWithoutCc, because that method reads countriesAdapter,
		// which is only created here.
		setupCountriesSpiner();

		number = (EditText) view.findViewById(R.id.phone_number);
		number.setText(getPhoneNumberWithoutCc());

	}

	/**
	 * Returns the SIM line number without "+" and without a leading country code; for example
	 * "+48123456789" with an adapter code of "48" gives "123456789". Returns "" when the line
	 * number is null or the SIM country ISO is empty.
	 */
	protected String getPhoneNumberWithoutCc() {
		TelephonyManager tMgr = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneWithPrefix = tMgr.getLine1Number();
		String userCountry = tMgr.getSimCountryIso();
		String userCountryCode = countriesAdapter
				.findCountryCodeByIso(userCountry);

		if (phoneWithPrefix != null && !"".equals(userCountry)) {
			String phone = phoneWithPrefix.replace("+", "");
			if (phone.startsWith(userCountryCode)) {
				// Only the first occurrence is removed, and it is known to be at the start because
				// of the startsWith check.
				phone = phone.replaceFirst(userCountryCode, "");
			}
			return phone;
		}
		return "";
	}

	protected void setupCountriesSpiner() {
		countriesAdapter = new NumberCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);
		String userCountry = ((TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimCountryIso();
		// false makes the spinner jump to the SIM country without animation during setup.
		setCountryFromIso(userCountry, false);
	}

	protected void setCountryFromIso(String userCountry,
			boolean animateToPosition) {
		int countryPos = countriesAdapter.findCountryPosByIso(userCountry);
		countriesSpinner.setSelection(countryPos, animateToPosition);
	}

	private void setupListeners(View view) {
		view.findViewById(R.id.button_continue).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						signUp();
					}
				});
		
		((TextView) view.findViewById(R.id.sign_up_login_with_email))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getActivity() instanceof SignUpActivity) {
							((SignUpActivity) getActivity())
									.openSignUpByLoginFragment();
						}
					}
				});

		view.findViewById(R.id.sign_up_terms).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openLegalWebView();
					}
				});

		view.findViewById(R.id.sign_up_privacy).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openPrivacyPolicyWebView();
					}
				});
	}

	/**
	 * Same intent extras as openPrivacyPolicyWebView; the two differ only in which string resource
	 * gives the URL.
	 */
	protected void openLegalWebView() {
		String url = getString(R.string.dialer_eula);
		Intent i = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(i, false);
		SimpleWebView.setWebViewUri(i, url);
		SimpleWebView.setWebZoomingForce(i, true);
		startActivity(i);
	}

	protected void openPrivacyPolicyWebView() {
		String url = getString(R.string.dialer_privacy);
		Intent i = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setIsScopeOfRegisteredUser(i, false);
		SimpleWebView.setWebViewUri(i, url);
		SimpleWebView.setWebZoomingForce(i, true);
		startActivity(i);
	}

	/**
	 * The length rule is checked on the RegistrationNumber's rawNumber field, not on the
	 * unprocessed field text, so the rule applies after normalization.
	 */
	final void signUp() {
		RegistrationNumber nr = new RegistrationNumber(
				getChosenCountryIso(), getChosenCountryCode(),
				getRawNumberNormalized());

		if (isNumberProperLength(nr.rawNumber)) {
			fireSendSms(nr);
		} else {
			showWrongLengthError();
		}
	}

	/**
	 * This and getChosenCountryIso both read the spinner's current position at call time, so they
	 * stay consistent within one signUp call.
	 */
	protected String getChosenCountryCode() {
		return countriesAdapter.getCountryCode(countriesSpinner
				.getSelectedItemPosition());
	}

	protected String getChosenCountryIso() {
		return countriesAdapter.getCountryIso(countriesSpinner
				.getSelectedItemPosition());
	}

	
	/**
	 * Method returns true when number is proper length (not less than
	 * {@link SignUpByNumberFragment#NUMBER_MIN_LENGTH} and not more than
	 * {@link SignUpByNumberFragment#NUMBER_MAX_LENGTH}).
	 *
	 * @param rawNumber Number to be checked
	 * @return boolean indicating whether or not given number has acceptable length
	 */
	public static boolean isNumberProperLength(String rawNumber) {
		// Both bounds are inclusive: 5 and 15 characters pass, while 4 and 16 fail. rawNumber must
		// not be null.
		return rawNumber.length() >= NUMBER_MIN_LENGTH && rawNumber.length() <= NUMBER_MAX_LENGTH;
	}

	/**
	 * Method gets raw number from Edit Text and cleans up possible code
	 * prefixes, spaces and or zeros.
	 * 
	 * @return normalized raw number. It may be malformed phone number!
	 */
	protected final String getRawNumberNormalized() {
		String rawNumber = number.getText()
				.toString();
		// The typed text and the currently chosen country code go to PhoneNumberUtil, so changing
		// the spinner changes the result.
		return PhoneNumberUtil
				.normalizeRawNumberForRegistration(rawNumber,
						getChosenCountryCode());
	}

	private void showWrongLengthError() {
		Context context = number.getContext();
		// Shows the error inline on the number field instead of in a dialog.
		number.setError(context.getString(R.string.registration_wrong_number_length));
	}

	private void fireSendSms(RegistrationNumber nr) {
		// Does nothing when the host is not a SignUpActivity, so Continue then has no effect.
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).fireSendSms(nr);
		}
	}
}
