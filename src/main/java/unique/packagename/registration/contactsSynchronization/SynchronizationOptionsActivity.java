/*
 * Asks the user whether to synchronize contacts with the app's account. On creation it looks up
 * the account through Authenticator. If there is none, it asks AccountManager to add one of the
 * app's account type. OK stores an upload-enable flag in the account's user data. Then both
 * buttons start Main and close this screen, and Back also starts Main. When the activity is
 * destroyed, automatic sync for the contacts authority is switched on for the account
 * Authenticator returns at that moment.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.Main;
import unique.packagename.contacts.auth.Authenticator;

public class SynchronizationOptionsActivity extends Activity {
	
	private static final String TAG = "SynchronizationOptionsA"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synchronization_options_activity);
		
		((TextView) findViewById(R.id.contacts_synchronization_title)).setText(
			String.format(getString(R.string.contacts_synchronization_title), getString(R.string.app_name)));
		
		((TextView) findViewById(R.id.contacts_synchronization_description)).setText(
			getString(R.string.contacts_synchronization_description));
		
		// If we already have an account, get it
		final Account account = Authenticator.getAccount(this);
		
		final AccountManager manager = AccountManager.get(this);
		
		// There is no account for this application. Create a new one
		if (account == null) {
			String accountType = getText(R.string.account_type).toString();
			// Passing this activity lets AccountManager launch the authenticator's add-account
			// screen directly. The result is not awaited, so the account may only exist later.
			AccountManager.get(this).addAccount(accountType, null, null, null, this, null, null);
		}
		
		((TextView)findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is looked up again rather than reused from onCreate, where it was
				// null if it had to be created on this screen.
				Account current = Authenticator.getAccount(SynchronizationOptionsActivity.this);
				if (current != null) {
					manager.setUserData(current, "contacts_sync_upload_contact_enable", "true");
				}
				finishActivity();
			}
		});
		
		((TextView)findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
	}
	
	final void finishActivity() {
		startActivity(new Intent(this,Main.class));
		finish();
	}
	
	protected void onDestroy() {
		Account account = Authenticator.getAccount(this);
		// This runs on every destroy, including after Cancel or Back, so automatic contacts sync
		// is enabled whichever way the user leaves.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		super.onDestroy();
	}
	
	public void onBackPressed() {
		startActivity(new Intent(this,Main.class));
		super.onBackPressed();
	}
}
