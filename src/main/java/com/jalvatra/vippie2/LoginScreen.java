/*
 * Shows a login form whose credentials go either to a RegistrationTask or straight to
 * completeLogin, which stores them and opens the dialer. Login errors are shown in a dialog by
 * showRegError, either from a string resource or from a plain message.
 */
package com.jalvatra.vippie2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvatra.vippie2.dialer.DialerActivity;
import com.jalvatra.vippie2.net.LoginResult;
import com.jalvatra.vippie2.settings.SettingsEditor;

public class LoginScreen extends Activity {
	 EditText usernameField;
	 EditText passwordField;	 
	 private Button continueButton;
	 private Button createAccountButton;

	/**
	 * A non-zero resource id takes priority; otherwise the result's plain message is shown.
	 */
	static void handleLoginResult(LoginScreen screen, LoginResult result) {
		if (result.getErrorResId() != 0) {
			screen.showRegError(result.getErrorResId(), null);
		} else {
			screen.showRegError(0, result.getMessage());
		}
	}

	static void submitLogin(LoginScreen screen) {
		if ("".equals("")==false) {
			new RegistrationTask(screen, screen).execute(new Void[0]);
		} else {
			screen.completeLogin();
		}
	}
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        
        
        usernameField=(EditText) findViewById(R.id.login_username);
        passwordField=(EditText) findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));
        continueButton=(Button) findViewById(R.id.login_button_continue);
        continueButton.setOnClickListener(new ContinueClickListener(this));  
        createAccountButton=(Button) findViewById(R.id.login_create_account);

        if ("".equals("")==false) {
        	createAccountButton.setVisibility(View.VISIBLE);
        	createAccountButton.setOnClickListener(new CreateAccountClickListener(this));
        } else {
        	createAccountButton.setVisibility(View.GONE);
        }        

        if ("".equals("")==false) {
        	usernameField.setText("");
        	usernameField.setEnabled(false);
        	continueButton.setVisibility(View.VISIBLE);
        }
        if ("".equals("")==false) {
        	passwordField.setText("");        	
        	passwordField.setEnabled(false);
        	continueButton.setVisibility(View.VISIBLE);
        } 
    }

	/**
	 * Both values are trimmed before they are stored; the first-run flag is cleared and everything
	 * is committed together before the dialer opens. CLEAR_TOP removes activities above an
	 * existing dialer, and finish takes the login screen off the back stack.
	 */
	final void completeLogin() {
		SettingsEditor se = VippieApplication.getUserStatus().edit();
		
		
		
		se.get("settings_key_user_name").setString(usernameField.getText().toString().trim());
		se.get("settings_key_password").setString(passwordField.getText().toString().trim());
		se.get("settings_key_first_run").setBoolean(false);
		se.commit();

		Intent intent = new Intent(LoginScreen.this, DialerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("ACTION_NO_SPLASH");
		startActivity(intent);
		finish(); 
	}
	

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of closing the login screen.
		this.moveTaskToBack(true);
	}

	/**
	 * A p_errno of 0 means there is no resource message, so p_detailed_msg is shown instead; the
	 * OK button has no listener and only closes the dialog.
	 */
	final void showRegError(int p_errno, String p_detailed_msg) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.regstate_error_title);
		if (p_errno != 0) {
			builder.setMessage(p_errno);
		} else {
			builder.setMessage(p_detailed_msg);
		}
		builder.setPositiveButton(R.string.callback_message_ok, null);
		builder.create().show();
	}	
}
