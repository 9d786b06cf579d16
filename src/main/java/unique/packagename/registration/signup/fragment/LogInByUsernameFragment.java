/*
 * Shows the login form. newInstance puts the RegistrationParameters and RegistrationNumber into
 * the arguments as parcelables, and onViewCreated prefills the user and password from them. The
 * log-in button calls logIn, which subclasses such as LoginFragment override. The sign-up button
 * and the default logIn act only when the host is SignUpActivity; otherwise they do nothing.
 */
package unique.packagename.registration.signup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Log in with user id (or e-mail) and password; prefilled from the sign-up form it may come from.
 * "Sign up" switches to the user id sign-up.
 */
public class LogInByUsernameFragment extends Fragment {

	private static final String ARG_DATA = "ARG_DATA";
	private static final String ARG_NUMBER = "ARG_NUMBER";

	/**
	 * Package-private and set in onViewCreated, so they are null until the view exists.
	 */
	EditText username;
	EditText password;

	public static LogInByUsernameFragment newInstance(RegistrationParameters data, RegistrationNumber number) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_DATA, data);
		args.putParcelable(ARG_NUMBER, number);
		LogInByUsernameFragment fragment = new LogInByUsernameFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Needs arguments holding ARG_DATA, which newInstance always puts.
		RegistrationParameters data = getArguments().getParcelable(ARG_DATA);
		username = (EditText) view.findViewById(R.id.username);
		password = (EditText) view.findViewById(R.id.password);
		username.setText(data.user);
		password.setText(data.password);

		view.findViewById(R.id.button_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the user is trimmed, because spaces in a password count as part of it. The
				// number is read from the arguments again on each click.
				logIn(username.getText().toString().trim(), password.getText().toString(),
						(RegistrationNumber) getArguments().getParcelable(ARG_NUMBER));
			}
		});
		view.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByLoginFragment();
				}
			}
		});
	}

	/**
	 * The default forwards to SignUpActivity; under any other host the click has no effect.
	 */
	protected void logIn(String user, String pass, RegistrationNumber number) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).logIn(user, pass, number);
		}
	}
}
