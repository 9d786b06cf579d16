/*
 * Dialog for editing an email address, prefilled from a TextView that the caller passes in. A text
 * watcher checks each edit with EmailValidator: invalid text shows an error and disables the OK
 * button, and valid text clears the error and enables the button. The caller attaches its own OK
 * action with setOkBtnListener and reads the trimmed entry with getUserInputEmail.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.CustomTextWatcher;
import unique.packagename.util.EmailValidator;

public class SetEmailDialog extends CustomAlertDialog {

	EditText emailEditText;
	Activity mContext;
	TextInputLayout emailInputLayout;
	private TextView subTitle;
	private ProgressBar setVippieIdProgress;
	private TextView mEmail;
	
	public SetEmailDialog(Activity context, TextView mEmail) {
		super(context);
		this.mContext = context;
		this.mEmail = mEmail;
		initView();
	}
	
	private void initView() {
		setCustomTitle(R.string.my_profile_set_email_address);
		View promptsView = setView(R.layout.set_email_dialog);
		emailEditText = (EditText) promptsView.findViewById(R.id.value_et);
		emailInputLayout = (TextInputLayout) promptsView.findViewById(R.id.value_til);
		setVippieIdProgress = (ProgressBar) promptsView.findViewById(R.id.set_vippie_id_progress_bar);
		subTitle = (TextView) promptsView.findViewById(R.id.dialog_subtitle);
		
		// The text is set before the watcher is added, so this initial change does not reach the
		// watcher's text callbacks.
		emailEditText.setText(mEmail.getText().toString());
		emailEditText.addTextChangedListener(new CustomTextWatcher(mContext) {
			
			@Override
			public EditText getEditText() {
				return emailEditText;
			}
			
			@Override
			public boolean isTextValid(final String input) {
				return EmailValidator.isValidEmail(input);
			}
			
			@Override
			protected int getValidTextColor() {
				return Color.BLACK;
			}
			
			@Override
			public void onValidText() {
				emailInputLayout.setError(null);
				emailInputLayout.setErrorEnabled(false);	
				buttonOK.setEnabled(true);
			}
			
			@Override
			public void onInValidText() {
				emailInputLayout.setErrorEnabled(true);
				emailInputLayout.setError(mContext.getString(R.string.my_profile_set_email_error));
				buttonOK.setEnabled(false);
			}
		});
		
		setDialogActionsVisibility(true);
	}

	
	
	/**
	 * Replaces the OK button's click listener with the caller's listener.
	 */
	public void setOkBtnListener(final View.OnClickListener okListener) {
		buttonOK.setOnClickListener(okListener);
	}

	public String getUserInputEmail() {
		// Leading and trailing spaces are dropped, so the returned value can differ from the text
		// the watcher validated.
		return emailEditText.getText().toString().trim();
	}
}
