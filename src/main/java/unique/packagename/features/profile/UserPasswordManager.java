/*
 * Posts all three operations to the same endpoint, telling them apart by which fields are present:
 * check sends only the login and current password, set adds up, change adds op and up. request
 * calls onRequestStart on the caller's thread; a new thread then posts, calls onRequestEnd and
 * hands a non-empty reply to the operation's IResult, which maps reply codes to listener
 * callbacks. Those callbacks run on the worker thread, not the caller's.
 */
package unique.packagename.features.profile;

import android.app.Activity;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Checks, sets and changes the user's own password (the one used to log in by user id) on the web
 * API. Each request runs on its own thread, between onRequestStart and onRequestEnd; the results go
 * to the IUserPasswordManager.
 */
public class UserPasswordManager {

	private static final String PasswordLink = "/up.ashx";
	/**
	 * Replies: "1"/"0" password set or not (check), "200" stored, "406" wrong old password.
	 */
	private static final String PASSWORD_SET = "1";
	private static final String PASSWORD_NOT_SET = "0";
	private static final String CODE_OK = "200";
	private static final String CODE_WRONG_OLD_PASSWORD = "406";

	private final IUserPasswordManager mListener;

	public UserPasswordManager(Activity activity, IUserPasswordManager listener) {
		mListener = listener;
	}

	public void checkForPasswordSet() {
		request(null, null, new IResult() {

			@Override
			public void onResult(String response) {
				// Only "1" and "0" count as answers; anything else, such as an error code, is
				// reported as unknown.
				if (PASSWORD_SET.equals(response) || PASSWORD_NOT_SET.equals(response)) {
					mListener.onPasswordExistResult(PASSWORD_SET.equals(response));
				} else {
					mListener.onPasswordErrorUnknown();
				}
			}
		});
	}

	public void setPassword(String password) {
		request(null, password, new IResult() {

			@Override
			public void onResult(String response) {
				if (CODE_OK.equals(response)) {
					mListener.onPasswordSetResult();
				} else {
					mListener.onPasswordErrorUnknown();
				}
			}
		});
	}

	public void changePassword(String oldPassword, String newPassword) {
		// Caught locally, so no request is sent and onRequestStart is never called.
		if (oldPassword.equals(newPassword)) {
			mListener.onPasswordErrorNewPassEqualsOld();
			return;
		}
		request(oldPassword, newPassword, new IResult() {

			@Override
			public void onResult(String response) {
				if (CODE_OK.equals(response)) {
					mListener.onPasswordChangedResult();
				} else if (CODE_WRONG_OLD_PASSWORD.equals(response)) {
					mListener.onPasswordErrorWrongOldPassword();
				} else {
					mListener.onPasswordErrorUnknown();
				}
			}
		});
	}

	private void request(final String oldPassword, final String newPassword, final IResult result) {
		final List<NameValuePair> nvps = new ArrayList<>(4);
		final Settings settings = VippieApplication.getSettings();
		// l and p are the stored login credentials, sent with every request.
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		if (oldPassword != null) {
			nvps.add(new BasicNameValuePair("op", oldPassword));
		}
		if (newPassword != null) {
			nvps.add(new BasicNameValuePair("up", newPassword));
		}
		mListener.onRequestStart();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				try {
					response = new FastPostHttp().request(nvps, VippieApplication.getWAServersProvider().createUri(PasswordLink));
				} catch (Exception e) {
					Log.e("UserPasswordManager: request failed", e);
				}
				// Runs before any result callback, whether or not the request worked, so the
				// listener can end its progress state first.
				mListener.onRequestEnd();
				if (response == null || response.length() == 0) {
					mListener.onCommunicationError();
				} else {
					result.onResult(response);
				}
			}
		}).start();
	}

	private interface IResult {
		void onResult(String response);
	}
}
