/*
 * Logs in with a user id and password through SignUpByUsernameHandler itself instead of handing
 * off to SignUpActivity, so it works under any host activity. newInstance borrows
 * LogInByUsernameFragment's argument bundle with empty parameters, so the form starts blank.
 * Results are posted to the UI thread and dropped once the fragment has no activity. A wrong user
 * or password, an inactive account and a connection error each show a toast. On success loggedIn
 * stores the credentials, registers the app account and replaces the whole task with the contacts
 * synchronization options.
 */
package unique.packagename.registration.id;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.settings.SettingsEditor;

/**
 * The user id login of SingleActivityLogin: as the sign-up's login, then the contacts opt-in.
 */
public class LoginFragment extends LogInByUsernameFragment {

	/**
	 * A base fragment is built only for its arguments bundle. Empty RegistrationParameters make
	 * onViewCreated fill both fields with "", and the empty RegistrationNumber reaches logIn
	 * unchanged on each click.
	 */
	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(LogInByUsernameFragment.newInstance(new RegistrationParameters("", "", "", ""),
				new RegistrationNumber()).getArguments());
		return fragment;
	}

	@Override
	protected void logIn(String user, String pass, RegistrationNumber number) {
		new SignUpByUsernameHandler(getActivity(), new ISignUpByUsernameStateProvider() {

			@Override
			public void onAccount(final String login, final String password, final String msisdn, RegistrationNumber rn) {
				// The activity is checked before posting and again inside the runnable, because
				// the fragment can be detached between the two.
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						loggedIn(login, password, msisdn);
					}
				});
			}

			@Override
			public void onWrongUserPass() {
				toast(R.string.registration_wrong_user_pass);
			}

			@Override
			public void onNotActivated() {
				toast(R.string.registration_not_activated);
			}

			@Override
			public void onConnectionError() {
				toast(R.string.registration_problem_with_internet_connection);
			}

			// The outcomes from here on show nothing, so the user stays on the form without
			// feedback.
			@Override
			public void onTooManyDevices() {
			}

			@Override
			public void onWaitingForActivation(RegistrationParameters parameters, RegistrationNumber rn) {
			}

			@Override
			public void onWrongEmail(String email) {
			}

			@Override
			public void onUsedEmail(String email) {
			}

			@Override
			public void onUsedVippieId(String id) {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}
		}).loginWithVippieIdFP(getActivity(), user, pass, number);
	}

	/**
	 * Uses the same double activity check as onAccount, so a toast asked for after detaching is
	 * silently skipped.
	 */
	private void toast(final int text) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	final void loggedIn(String login, String password, String number) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get(SettingsEditor.KEY_USER_NAME).setValue(login);
		editor.get(SettingsEditor.KEY_PASSWORD).setValue(password);
		// A null msisdn becomes "" so that the stored number and the isEmpty test below never see
		// null.
		if (number == null) {
			number = "";
		}
		editor.get(SettingsEditor.KEY_REGISTRATION_NUMBER).setValue(number);
		// The display name falls back to the login when there is no number; a login "anna" with
		// msisdn null shows "anna".
		editor.get(SettingsEditor.KEY_DISPLAY_NAME).setValue(number.isEmpty() ? login : number);
		editor.commit();
		MyProfileProvider.getProfile().edit().setLogin(login).commit();
		Authenticator.registerAppAccount(getActivity(), login, password, password);
		Intent intent = new Intent(getActivity(), SynchronizationOptionsActivity.class);
		// CLEAR_TOP together with finishAffinity closes this activity and the others of its
		// affinity in the task, so Back cannot return to the login screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ActivityCompat.finishAffinity(getActivity());
	}
}
