/*
 * Manages the app's Android account and answers the system's account requests. registerAppAccount
 * replaces an account held under another user name and stores the password and auth token.
 * getAccount gives the first account of the app's type, which the contacts code reads. Requests to
 * add an account open the sign-up screen, token requests return the stored token, and the
 * remaining requests are refused or left unanswered.
 */
package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.signup.WelcomeActivity;

/**
 * The app's Android account (type R.string.account_type): made at sign-up, used by the contacts
 * sync. Adding one from the system settings opens the sign-up.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/** the app's account, or null before sign-up */
	public static Account getAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
		// When several accounts of the type exist, only the first is used.
		return accounts.length == 0 ? null : accounts[0];
	}

	/** makes the account of the user (replacing another user's), keeping the password and token */
	public static void registerAppAccount(Context context, String userName, String password, String authToken) {
		AccountManager manager = AccountManager.get(context);
		String type = context.getString(R.string.account_type);
		Account existing = getAccount(context);
		// The first account is removed when its name differs and a new one is added. With the same
		// name, only the password is replaced.
		if (existing != null && !existing.name.equals(userName)) {
			manager.removeAccountExplicitly(existing);
			existing = null;
		}
		Account account = new Account(userName, type);
		if (existing == null) {
			manager.addAccountExplicitly(account, password, null);
		} else {
			manager.setPassword(account, password);
		}
		// The token is stored with the account type as its token type, so getAuthToken returns it
		// when asked for that type.
		manager.setAuthToken(account, type, authToken);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, WelcomeActivity.class);
		// The response travels with the intent so the started screen can answer the request.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// Makes no network call: returns the token stored for that type, or null when none was
		// stored.
		bundle.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).peekAuthToken(account, authTokenType));
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return mContext.getString(R.string.app_name);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle bundle = new Bundle();
		// No feature is ever reported as supported.
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return bundle;
	}
}
