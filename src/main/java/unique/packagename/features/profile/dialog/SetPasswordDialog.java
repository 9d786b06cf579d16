/*
 * Dialog for setting a first password or changing an existing one, chosen by the flag given to the
 * constructor. Three text watchers show a live minimum-length hint under the new, confirm and old
 * password fields. Pressing OK runs a click listener that checks the fields in a fixed order and
 * writes any error under the confirm field. Only when every check passes does it hand the
 * passwords to UserPasswordManager and dismiss the dialog.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import unique.packagename.features.profile.UserPasswordManager;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

public class SetPasswordDialog extends CustomAlertDialog {

	/**
	 * Limit for the live hints and the number in getPassMinLengthString; the OK checks call
	 * VippieUserUtil.isPasswordLongEnough instead.
	 */
	private static final int MIN_PASS_LENGTH = 6;

	EditText password;
	TextInputLayout passwordInputLayout;
	EditText confirmPassword;
	TextInputLayout confirmPasswordInputLayout;
	EditText oldPassword;
	TextInputLayout oldPasswordInputLayout;
	Activity mContext;
	UserPasswordManager passManager;
	/**
	 * Filled by getPassMinLengthString on its first call and reused afterwards.
	 */
	private String minPassLengthMsg;

	public SetPasswordDialog(Activity context, boolean showOldPassword,
			UserPasswordManager passManager) {
		super(context);
		this.mContext = context;
		this.passManager = passManager;
		initView(showOldPassword);
	}

	private void initView(boolean showOlbPassword) {

		View promptsView = setView(R.layout.password_dialog);

		passwordInputLayout = (TextInputLayout) promptsView
				.findViewById(R.id.tilPassword);
		password = (EditText) promptsView.findViewById(R.id.password);

		confirmPasswordInputLayout = (TextInputLayout) promptsView
				.findViewById(R.id.tilConfirmPassword);
		confirmPassword = (EditText) promptsView
				.findViewById(R.id.confirm_password);

		oldPasswordInputLayout = (TextInputLayout) promptsView
				.findViewById(R.id.tilOldPassword);
		oldPassword = (EditText) promptsView.findViewById(R.id.old_password);

		// Change mode makes the old password field visible and installs the listener that needs
		// the old password. Set mode leaves that field's visibility as the layout defines it.
		if (showOlbPassword) {
			oldPasswordInputLayout.setVisibility(View.VISIBLE);
			buttonOK.setOnClickListener(changePasswordListener());
			setCustomTitle(R.string.change_password);
		} else {
			buttonOK.setOnClickListener(setPasswordListener());
			setCustomTitle(R.string.set_password);
		}
		setDialogActionsVisibility(true);

		// Each watcher is attached through its TextInputLayout's own edit text, so it sees every
		// edit in that field.
		passwordInputLayout.getEditText().addTextChangedListener(
				passwordTextWatcher());
		confirmPasswordInputLayout.getEditText().addTextChangedListener(
				confirmPasswordTextWatcher());
		oldPasswordInputLayout.getEditText().addTextChangedListener(
				oldPasswordTextWatcher());
	}

	private TextWatcher passwordTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the current length in the hint until the length reaches MIN_PASS_LENGTH:
				// typing "abcd" shows 4, and the error clears on the sixth character. Deleting
				// everything shows the hint again with 0.
				if (s.length() >= 0
						&& s.length() < MIN_PASS_LENGTH) {
					passwordInputLayout.setError(mContext
							.getString(R.string.dialog_pass_min_length,
									String.valueOf(s.length())));
					passwordInputLayout.setErrorEnabled(true);
				} else {
					passwordInputLayout.setError(null);
					passwordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	private TextWatcher confirmPasswordTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same length rule as the new password field, applied to the confirmation field.
				if (s.length() >= 0
						&& s.length() < MIN_PASS_LENGTH) {
					confirmPasswordInputLayout.setError(mContext.getString(
							R.string.dialog_pass_min_length, String.valueOf(s
									.length())));
					confirmPasswordInputLayout.setErrorEnabled(true);
				} else {
					confirmPasswordInputLayout.setError(null);
					confirmPasswordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	private TextWatcher oldPasswordTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same length rule again, for the old password field.
				if (s.length() >= 0
						&& s.length() < MIN_PASS_LENGTH) {
					oldPasswordInputLayout.setError(mContext.getString(
							R.string.dialog_pass_min_length, String.valueOf(s
									.length())));
					oldPasswordInputLayout.setErrorEnabled(true);
				} else {
					oldPasswordInputLayout.setError(null);
					oldPasswordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	/**
	 * Set mode reports a too-short password first. Only when both entries then match exactly is
	 * the password passed to passManager and the dialog closed. Every error appears under the
	 * confirm field.
	 */
	private View.OnClickListener setPasswordListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pass = password.getText().toString();
				String confirmPass = confirmPassword.getText().toString();

				if (!VippieUserUtil.isPasswordLongEnough(pass)) {
					confirmPasswordInputLayout.setError(getPassMinLengthString());
				} else {
					if (passwordEquals(pass, confirmPass)) {
						passManager.setPassword(pass);
						dismiss();
					} else {
						confirmPasswordInputLayout
								.setError(mContext
										.getString(R.string.passwords_mismatch));
					}
				}
			}
		};
	}

	/**
	 * Change mode checks in this order: old password present, new password present, new password
	 * long enough, confirmation present, then the match. The first failing check sets its message
	 * under the confirm field and stops, so an empty old field is reported even when the new
	 * passwords also differ.
	 */
	private View.OnClickListener changePasswordListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldPass = oldPassword.getText().toString();
				String newPass = password.getText().toString();
				String confirmPass = confirmPassword.getText().toString();

				if (StringUtils.isNullOrEmpty(oldPass)) {
					confirmPasswordInputLayout
							.setError(mContext
									.getString(R.string.please_enter_your_old_password));
				} else if (StringUtils.isNullOrEmpty(newPass)) {
					confirmPasswordInputLayout
							.setError(mContext
									.getString(R.string.new_password_field_cannot_be_blank_));
				} else if (!VippieUserUtil.isPasswordLongEnough(newPass)) {
					confirmPasswordInputLayout.setError(getPassMinLengthString());
				} else if (StringUtils.isNullOrEmpty(confirmPass)) {
					confirmPasswordInputLayout
							.setError(mContext
									.getString(R.string.new_password_field_cannot_be_blank_));
				} else if (passwordEquals(newPass, confirmPass)) {
					// changePassword receives the old password exactly as entered, before the
					// dialog is dismissed.
					passManager.changePassword(oldPass, newPass);
					dismiss();
				} else {
					confirmPasswordInputLayout
							.setError(mContext
									.getString(R.string.new_passwords_mismatch));
				}
			}
		};
	}

	/**
	 * Null or empty passwords never count as equal, so two blank fields fail this check.
	 */
	final boolean passwordEquals(String pass, String confirmPass) {
		return (!StringUtils.isNullOrEmpty(pass) && pass.equals(confirmPass));
	}
	
	/**
	 * Formats the requirement text with MIN_PASS_LENGTH once and then returns the cached copy; the
	 * Activity's resources at the first call decide the text.
	 */
	final String getPassMinLengthString() {
		if(StringUtils.isNullOrEmpty(minPassLengthMsg)) {
			minPassLengthMsg = String.format(mContext
					.getString(R.string.dialog_hint_pass_requirement2),
					MIN_PASS_LENGTH);
		}
		return minPassLengthMsg;
	}
}
