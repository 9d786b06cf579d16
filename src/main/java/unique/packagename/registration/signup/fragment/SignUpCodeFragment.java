/*
 * Runs the verification-code step of sign-up for one RegistrationNumber passed in through the
 * fragment arguments. The code can be typed into a PIN field, read from the SMS inbox on resume,
 * or filled in by an SMS broadcast receiver that is registered only between onResume and onPause.
 * Entering four characters or pressing the keyboard's send action submits the code. Requesting a
 * call, resending the SMS and submitting are all forwarded to SignUpActivity, and each is dropped
 * when the host is any other activity.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpCodeFragment extends Fragment {

	private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

	private ActivationCodeReceiver mActivationSMSReceiver;

	PinEntryEditText codeEditText;
	RegistrationNumber registrationNumber;
	
	/**
	 * Putting the number in the arguments Bundle lets it be restored when Android recreates the
	 * fragment; onViewCreated reads it back.
	 */
	public static SignUpCodeFragment newInstance(
			RegistrationNumber registrationNumber) {
		Bundle extras = new Bundle();
		extras.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);
		SignUpCodeFragment instance = new SignUpCodeFragment();
		instance.setArguments(extras);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sign_up_code_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must come before setupListeners and setupDescription, because setupDescription reads
		// registrationNumber immediately.
		registrationNumber = getArguments().getParcelable(
				KEY_REGISTRATION_NUMBER);

		setupListeners(view);
		setupDescription(view);

		codeEditText = ((PinEntryEditText) view.findViewById(R.id.code));
		codeEditText.focus();
		codeEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {

			@Override
			public void onPinEntered(CharSequence str) {
				// Submits automatically only when exactly four characters have been entered.
				if (str.length() == 4) {
					sendCode(registrationNumber);
				}
			}
		});
		codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendCode(registrationNumber);
					// Returning true consumes the send action, so the keyboard does no default
					// handling.
					return true;
				}
				return false;
			}
		});
	}

	private void setupDescription(View view) {
		// The "+" is added for display only; preparedNumber itself is not changed.
		String number = "+" + registrationNumber.preparedNumber;
		((TextView) view.findViewById(R.id.description))
				.setText(getString(R.string.sign_up_a_text_message_has_sent_to,
						number));
	}

	private void setupListeners(View view) {
		view.findViewById(R.id.request_a_call).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						registrationCall(registrationNumber);
					}
				});

		view.findViewById(R.id.resend_a_code).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fireSendSms(registrationNumber);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The inbox is searched only if the activity reports that an SMS was sent for this
		// rawNumber.
		if (getActivity() instanceof SignUpActivity
				&& ((SignUpActivity) getActivity())
						.wasSmsSent(registrationNumber.rawNumber)) {
			readActivationCodeFromInbox();
		}
		// A new receiver is created on each resume and dropped on pause, so SMS are only handled
		// while the fragment is in the foreground.
		registerActivationCodeReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterActivationCodeReceiver();
	}

	private void readActivationCodeFromInbox() {
		String res = new ActivationCodeFromSms()
				.readActivationCodeFromInbox(getActivity());
		// A null result leaves the field unchanged; unlike the broadcast path, an empty string is
		// still written to the field.
		if (res != null) {
			codeEditText.setText(res);
			Toast.makeText(getActivity(),
					getResources().getText(R.string.account_activation_sms_obtained),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void registerActivationCodeReceiver() {
		try {
			mActivationSMSReceiver = new ActivationCodeReceiver(this);
			IntentFilter filter = new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED");
			// The priority affects the receiver's order among other receivers of ordered SMS
			// broadcasts.
			filter.setPriority(4);
			getActivity().registerReceiver(mActivationSMSReceiver, filter);
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			getActivity().unregisterReceiver(mActivationSMSReceiver);
			// If unregisterReceiver throws, this line is skipped and the field keeps the old
			// receiver until the next resume replaces it.
			mActivationSMSReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	final void sendCode(RegistrationNumber nr) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).sendCode(nr, codeEditText.getText().toString());
		}
	}

	final void registrationCall(RegistrationNumber nr) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).registrationCall(nr);
		}
	}

	final void fireSendSms(RegistrationNumber nr) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).fireSendSms(nr);
		}
	}


	/**
	 * Keeps an explicit fragment reference so it can fill the code field and show a toast from the
	 * broadcast callback.
	 */
	class ActivationCodeReceiver extends
			ActivationCodeFromSmsBroadcastReceiver {
		final SignUpCodeFragment fragment;

		ActivationCodeReceiver(SignUpCodeFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected String onIncomingSms(Context context, SmsMessage[] messages) {
			// The superclass extracts the code from the messages; this override only adds UI
			// feedback.
			String res = super.onIncomingSms(context, messages);
			if (res != null && !"".equals(res)) {
				fragment.codeEditText.setText(res);
				Toast.makeText(
						fragment.getActivity(),
						fragment.getResources().getText(R.string.account_activation_sms_received),
						Toast.LENGTH_SHORT).show();
			}
			// The result is returned unchanged whether or not the UI was updated.
			return res;
		}
	}
}
