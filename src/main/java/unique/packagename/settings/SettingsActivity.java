/*
 * Hosts the app's settings screen: it builds the header list from a resource, routes header clicks
 * to other screens or confirmation dialogs, and hosts the five fragments allowed by name. Logout
 * and deactivation end in the same teardown: a MESSAGE_CLEAR_DATA message on mHandler runs
 * deleteAppAccount, which stops contact sync, exits the app and removes the device account.
 * Deactivation first posts the stored credentials on a worker thread and tears down only on a
 * "200" reply. Logout waits for the cloud messaging callbacks this activity implements. One shared
 * static listener keeps preference summaries in step with values, and the voicemail fragment loads
 * and saves through one progress-dialog task at a time.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.CustomHeaderAdapter;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On handset devices, settings are presented as a single
 * list. On tablets, settings are split by category, with category headers shown
 * to the left of the list of settings.
 */
public class SettingsActivity extends VippiePreferenceActivity implements CloudMessagingRegistrationListener {

	/**
	 * Request code for UserDidNumberActivity; onActivityResult matches it to store the returned
	 * display name.
	 */
	private static final int ACTION_GET_DISPLAY_NAME = 10;
	
	/**
	 * What codes handled by mHandler: 0 starts deactivation, 1 clears account data, 2 exits the
	 * app.
	 */
	public static final int MESSAGE_TRY_DEACTIVATE = 0;
	public static final int MESSAGE_CLEAR_DATA = 1;
	public static final int MESSAGE_EXIT = 2;

	/**
	 * Compared against the whole body returned by the deactivation request; any other text counts
	 * as failure, and so does null after an exception.
	 */
	public static final String WS_RESPONSE_OK = "200";
	/**
	 * Path handed to the server provider's createUri to build the deactivation address.
	 */
	public static final String DEACTIVATE_WS_LINK = "/remove.ashx";
	/**
	 * Boolean intent extra read by mLogoutReceiver; a missing extra reads as false and so shows
	 * the abort toast.
	 */
	public static final String LOGOUT_STATE = "logout_state";
	
	/**
	 * Header list shared by onBuildHeaders, which stores the framework's target list here, and
	 * setListAdapter, which trims and wraps it.
	 */
	private List<Header> mHeaders;
	
	/**
	 * Turns a broadcast's LOGOUT_STATE flag into either the full logout teardown or a short abort
	 * toast.
	 */
	private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isLogout = intent.getBooleanExtra(LOGOUT_STATE, false);
			if (isLogout) {
				logout();
			}else{
				Toast.makeText(context, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Marks the app to restart on exit, then queues the clear-data message, so the teardown runs
	 * later on mHandler's thread rather than inside the caller.
	 */
	final void logout() {
		VippieApplication.setRestartOnExit(true);
		postClearMessage();
	}
	
	/**
	 * Registration success needs no action on this screen.
	 */
	@Override
	public void onRegistered() {}
	
	/**
	 * Runs the full local logout once the cloud token has been withdrawn after the logout dialog.
	 */
	@Override
	public void onUnRegistered() {
		logout();
		
	}
	
	@Override
	public void onFailed() {
		// The toast goes through runOnUiThread so it is shown on the UI thread, whatever thread
		// delivers this callback.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Stops contact sync for the app account, exits the app, then asks AccountManager to remove
	 * the account. The callback clears the app's data and calls this method again, so the cycle
	 * repeats while Authenticator still returns an account and stops once it returns null. With no
	 * account at the start, nothing happens, including no data clearing.
	 */
	final void deleteAppAccount() {
		AccountManager accountManager = AccountManager.get(this);
		Account account = Authenticator.getAccount(this);
		
		if (account != null) {
			ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
			VippieApplication.exitApp();
			
			accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> result) {
					// account is already removed
					VippieApplication.clearData(SettingsActivity.this);
					deleteAppAccount();
				}
			}, null);
		}
	}

	/**
	 * Runs the network call on a new thread so the UI thread is not blocked. Results come back
	 * through mHandler, either as the clear-data message or as a posted error toast.
	 */
	final void tryDeactivateAccount() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = deactivateAccount();
				Log.d("SettingsActivity: ws response after deactivate: " + response);
				// A null response means the request threw. It shows the error toast like any other
				// failed response.
				if (WS_RESPONSE_OK.equals(response)) {
					onApiDeactivated();
				} else {
					onApiError();
				}
			}

			// Success reuses the same teardown path as logout.
			private void onApiDeactivated() {
				postClearMessage();
				
			}

			private void onApiError() {
				// Posted to mHandler because this code runs on the worker thread, not the UI
				// thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
					}
					
				});
			}
		}).start();
	}
	
	/**
	 * Builds a two-field form body from the stored credentials, fields l and p, and posts it to
	 * the deactivation path. Any exception is logged and swallowed, which leaves the result null;
	 * the caller treats that as an error.
	 */
	final String deactivateAccount() {
		String response = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getUserName()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		FastPostHttp fastPostHttp = new FastPostHttp();
		
		try {
			response = fastPostHttp.request(params, VippieApplication.getWAServersProvider().createUri(DEACTIVATE_WS_LINK));
		} catch (Exception e) {
			Log.e("Error deactivating account ", e);
		}
		
		return response;
	}
	
	final void postClearMessage() {
		// Posting a runnable that in turn sends MESSAGE_CLEAR_DATA defers the teardown by one pass
		// through mHandler's queue, so it never runs inside the current callback.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
			}
			
		});
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity. Deactivation and teardown steps all pass through this handler.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Unknown codes fall to default and are ignored.
			switch (msg.what) {
			case MESSAGE_TRY_DEACTIVATE:
				tryDeactivateAccount();
				
				break;
			case MESSAGE_CLEAR_DATA:
				deleteAppAccount();
				
				break;
			case MESSAGE_EXIT:
				exitDialer();
				break;
				
			default:
				break;
			}
		}

		// Handles MESSAGE_EXIT by exiting the whole app without clearing any data.
		private void exitDialer() {
			VippieApplication.exitApp();	
		}
		
		
	};
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// Returns true in every branch, so the new value is always accepted; only the summary
		// shown under the preference changes.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The value must be non-null; bindPreferenceSummaryToValue passes an empty string as
			// the default for unset keys.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Maps the stored value to its display label. A stored value missing from the
				// entry values gives -1, and the summary is then cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);
				} else {
					// The stored value is parsed as a ringtone URI; a URI that cannot be resolved
					// yields null.
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else if ("settings_key_password".equals(preference.getKey())) {
				// The password value is not shown as a summary.
				preference.setSummary(null);
			} else {
				// Any other preference shows its raw string value, so an unset field shows an
				// empty summary.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Determines whether the device has an extra-large screen.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout. Only the extra-large bucket passes, so large
		// but not extra-large tablets still get a single pane.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// copy the app settings into the default shared preferences
		Settings settings = VippieApplication.getSettings();
		// Copies the app's own settings store into the default shared preferences, so the
		// preference screens that read and write there start from the current values.
		settings.getEditor().saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		setupActionBar();
	}
	
	/**
	 * Enables the up arrow only when a support action bar exists; onOptionsItemSelected turns a
	 * tap on it into finish().
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public void onHeaderClick(Header header, int position) {
		// The framework handles the header first, for example by opening its fragment, and then
		// the extra action tied to the header id runs. Unmatched ids get only the default
		// handling.
		super.onHeaderClick(header, position);
		
		if (header.id == R.id.settings_starred_messages) {
			Intent starredMessages = new Intent(this, StarredMessagesActivity.class);
			starredMessages.putExtra("all", true);
			startActivity(starredMessages);
			
		}else if(header.id == R.id.settings_about_header){
			// The about header opens the display-name picker; its result is saved in
			// onActivityResult.
			changeDisplayName();
			
		}else if(header.id == R.id.settings_notification_header){
			startActivity(new Intent(this, SettingsNotificationsActivity.class));
			
		}else if (header.id == R.id.settings_logout_header) {
			// Neither the logout header nor the deactivate header tears anything down directly;
			// each only opens a confirmation dialog.
			showSureLogoutDialog();
			
		}else if(header.id == R.id.settings_deactivate_header){
			showSureDeactivateDialog();
			
		}else if(header.id == R.id.settings_dialer_web_site){
			// Opens the dialer website URL resource in the in-app web view with zooming forced on.
			String dialerWebSite = getString(R.string.dialer_website);
			Intent webViewIntent = new Intent(this, SimpleWebView.class);
			SimpleWebView.setWebViewUri(webViewIntent, dialerWebSite);
			SimpleWebView.setWebZoomingForce(webViewIntent, true);
			startActivity(webViewIntent);
			
		}else if(header.id == R.id.settings_about_callthrough){
			startActivity(new Intent(this, CallthroughActivity.class));
		}
	}
	
	@SuppressWarnings("unused")
	private void openLoginViaQrCodeActivity() {
		startActivity(new Intent(this, LoginViaQrCodeActivity.class));
	}
	
	/**
	 * On the first call, the headers are copied out of the framework's adapter, unless
	 * onBuildHeaders has already stored its list. Each call then drops the first and last entries
	 * and wraps the rest in CustomHeaderAdapter; for example, headers A, B, C, D show as B, C. The
	 * list needs at least two entries, or remove throws IndexOutOfBoundsException.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		if (mHeaders == null) {
			mHeaders = new ArrayList<Header>();
			// copy headers form adapter
			int headersCount = adapter.getCount();
			for (int i = 0; i < headersCount; i++) {
				mHeaders.add((Header) adapter.getItem(i));
			}
		}
		mHeaders.remove(0);
		mHeaders.remove(mHeaders.size() - 1);
		
		super.setListAdapter(new CustomHeaderAdapter(this, mHeaders, R.layout.custom_header_view_with_divider, true));
	}
	
	/**
	 * Started for result so the chosen name comes back under ACTION_GET_DISPLAY_NAME.
	 */
	private void changeDisplayName(){
		startActivityForResult(new Intent(this, UserDidNumberActivity.class), ACTION_GET_DISPLAY_NAME);
	}
	
	/**
	 * Opens the EULA URL resource in the in-app web view with zooming forced, the same way as the
	 * website header.
	 */
	private void openLegalWebView(){
		String url = getString(R.string.dialer_eula);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, url);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}
	
	/**
	 * Confirming sends MESSAGE_TRY_DEACTIVATE rather than calling tryDeactivateAccount directly,
	 * so deactivation starts through mHandler like the other teardown steps. Cancel just closes
	 * the dialog.
	 */
	public void showSureDeactivateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(getString(R.string.settings_deactivate_msg));

		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
			}
		});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		builder.create().show();
	}
	
	/**
	 * Confirming asks CloudMessagingUtil to withdraw the cloud token and passes this activity as
	 * the listener. Its onUnRegistered then logs out, and its onFailed shows the abort toast.
	 */
	private void showSureLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_logout_title);
		builder.setMessage(getString(R.string.settings_logout_msg));

		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CloudMessagingUtil.sendCloudTokenToAPIServer(false, SettingsActivity.this);
			}
		});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		builder.create().show();
	}
	
	/**
	 * Handles only a successful result for the display-name request. The name arrives as the
	 * result intent's action string and is written to the app settings, so data must be non-null
	 * in that case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ACTION_GET_DISPLAY_NAME) {
				String displayName = data.getAction();
				VippieApplication.getSettings().getEditor().setSetting("settings_key_display_name", displayName);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		
		int id = item.getItemId();
		// The home button closes the activity; every other item goes to the superclass.
		if (id == android.R.id.home) {
			finish();
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are used only on extra-large screens, as isXLargeTablet decides.
		return isXLargeTablet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Loads headers from the settings XML and keeps the same list in mHeaders for
		// setListAdapter. The version header's summary is filled with the app version.
		loadHeadersFromResource(R.xml.settings, target);
		mHeaders = target;
		for (Header header : target) {
			if (header.id == R.id.settings_about_version) {
				header.summary = VippieApplication.getAppVersion();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these five fragment classes may be opened by name; any other name returns false and
		// the framework refuses it.
		return VippiePrefenceFragment.class.getName().equals(fragmentName) || SipPreferences.class.getName().equals(fragmentName)
				|| ScreenVideoPreferences.class.getName().equals(fragmentName) || VoiceMailPreferences.class.getName().equals(fragmentName)
				|| ContactsSynchronizationPreferences.class.getName().equals(fragmentName);
	}

	/**
	 * This fragment shows contacts synchronization preferences
	 */
	public static class ContactsSynchronizationPreferences extends VippiePrefenceFragment {
		
		/**
		 * Loads the sync screen and shows the upload flag, which is kept as account user data
		 * rather than in shared preferences. With no account, the checkbox keeps its XML default.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.contact_sync_preferences);
			final CheckBoxPreference contactsSyncEnablePreference = (CheckBoxPreference) findPreference("settings_key_contact_sync_upload_enable");
			final AccountManager am = AccountManager.get(getActivity());
			
			final Account account = Authenticator.getAccount(getActivity());
			if (account != null) {
				String accounDataSyncUploadContact = am.getUserData(account, "contacts_sync_upload_contact_enable");
				// User data is a string: a missing or empty value reads as false, and anything
				// else goes through Boolean.valueOf, so any text other than true, ignoring case,
				// also reads as false.
				boolean checked = TextUtils.isEmpty(accounDataSyncUploadContact) ? false : Boolean.valueOf(accounDataSyncUploadContact);
				contactsSyncEnablePreference.setChecked(checked);
			}
			
			// Click listeners run after the checkbox has toggled, so isChecked gives the new state
			// to store.
			contactsSyncEnablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Without an account nothing is stored, and returning false lets the
							// default click handling continue.
							if (account == null) {
								return false;
							}
							am.setUserData(account, "contacts_sync_upload_contact_enable", String.valueOf(contactsSyncEnablePreference.isChecked()));
							
							// force sync
							Bundle options = new Bundle();
							// The manual and expedited extras ask the sync framework to run now
							// rather than on its schedule, so the new upload setting takes effect
							// promptly.
							options.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
							options.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
							ContentResolver.requestSync(account, ContactsContract.AUTHORITY, options);
							return true;
						}
					});
		}

	}
	
	/**
	 * This fragment shows video preferences
	 */
	@SuppressWarnings("deprecation")
	public static class ScreenVideoPreferences extends VippiePrefenceFragment {
		
		/**
		 * Binds summaries for resolution, frame rate and bitrate, ties the bitrate field's enabled
		 * state to its checkbox, and opens the codec list for video when tapped.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.screen_video_preferences);
			
			bindPreferenceSummaryToValue(findPreference("settings_key_video_resolution"));
			bindPreferenceSummaryToValue(findPreference("settings_key_video_frame_rate"));
			final Preference videoBitratePreference = findPreference("settings_key_video_bitrate");
			bindPreferenceSummaryToValue(videoBitratePreference);
			setHasOptionsMenu(true);
			
			CheckBoxPreference videoBitrateEnabledCheckbox = (CheckBoxPreference) findPreference("settings_key_video_bitrate_enabled");
			// Sets the initial enabled state; the listener below only reacts to later changes.
			videoBitratePreference.setEnabled(videoBitrateEnabledCheckbox.isChecked());
			videoBitrateEnabledCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					// Non-Boolean values leave the state unchanged; returning true lets the
					// checkbox store the change.
					if (value instanceof Boolean) {
						boolean isBitrateEnabled = (Boolean) value;
						
						if (isBitrateEnabled) {
							videoBitratePreference.setEnabled(true);
						}else{
							videoBitratePreference.setEnabled(false);
						}
					}
					return true;
				}
			});
			
			findPreference("settings_key_video_codecs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					CodecActivity.startActivity(getActivity(), Codec.TYPE.VIDEO);
					return true;
				}
			});
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retValue = false;
			
			// The home button starts a new SettingsActivity instead of popping this fragment;
			// other items go to the superclass.
			if (item.getItemId() == android.R.id.home) {
				Intent settings = new Intent(getActivity(), SettingsActivity.class);
				startActivity(settings);
				retValue = true;
				
			} else {
				retValue = super.onOptionsItemSelected(item);
			}
			
			return retValue;
		}

	}

	/**
	 * This fragment shows SIP preferences.
	 */
	@SuppressWarnings("deprecation")
	public static class SipPreferences extends VippiePrefenceFragment {
		
		/**
		 * Binds summaries for every connection field. The shared listener matches the password
		 * key, so that summary stays empty.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.sip_preferences);
			setHasOptionsMenu(true);

			bindPreferenceSummaryToValue(findPreference("settings_key_user_name"));
			bindPreferenceSummaryToValue(findPreference("settings_key_password"));
			bindPreferenceSummaryToValue(findPreference("settings_key_display_name"));
			bindPreferenceSummaryToValue(findPreference("settings_key_sip_server"));
			bindPreferenceSummaryToValue(findPreference("settings_key_sip_port"));
			bindPreferenceSummaryToValue(findPreference("settings_key_auth_user_name"));
			bindPreferenceSummaryToValue(findPreference("settings_key_outbound_proxy"));
			bindPreferenceSummaryToValue(findPreference("settings_key_transport"));
			bindPreferenceSummaryToValue(findPreference("settings_key_dtmf_mode"));
			bindPreferenceSummaryToValue(findPreference("settings_key_message_type"));
			bindPreferenceSummaryToValue(findPreference("settings_key_stun_server"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retValue = false;
			
			// Home handling is the same as on the video screen: a new SettingsActivity is started.
			if (item.getItemId() == android.R.id.home) {
				Intent settings = new Intent(getActivity(), SettingsActivity.class);
				startActivity(settings);
				retValue = true;
				
			} else {
				retValue = super.onOptionsItemSelected(item);
			}
			
			return retValue;
		}
	}

	/**
	 * This fragment shows voicemail preferences
	 */
	@SuppressWarnings("deprecation")
	public static class VoiceMailPreferences extends VippiePrefenceFragment {
		/**
		 * Single slot for the running load or save task. Both start methods do nothing while it is
		 * set, and the task clears it when it ends.
		 */
		public VoicemailAsyncTask mVoicemailAsyncTask;		
		/**
		 * Passed to the save task to decide whether to finish the activity afterwards; both edit
		 * listeners set it to false before saving.
		 */
		boolean isFinishAfterSnedVoicemailSetting = true;
		/**
		 * Dirty flag: changeVoicemailSettings sets it, sendVoicemailSetting requires it, and only
		 * a completed save task clears it.
		 */
		boolean isChangeVoicemailSetting = false;
		
		/**
		 * Wires the enable checkbox and the email field to save at once on change, starts loading
		 * the server settings, and shows a prompt in the email summary when it is empty.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.voicemail_preferences);
			setHasOptionsMenu(true);

			final CheckBoxPreference voicemailEnablePreference = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
			
			voicemailEnablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							changeVoicemailSettings();
							isFinishAfterSnedVoicemailSetting = false;
							sendVoicemailSetting();
							return true;
						}
					});
			
			Preference email = findPreference("settings_key_voicemail_email");
			email.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary is set before saving because getVoicemailSettingsLocal reads the
					// email from the summary, not from the stored value.
					preference.setSummary((String) newValue);
					changeVoicemailSettings();
					isFinishAfterSnedVoicemailSetting = false;
					sendVoicemailSetting();
					return true;
				}
			});
			// The load starts here, before any save can exist, so it holds the task slot first; a
			// change made while it runs does not start a save.
			startRetrieveVoicemailSettingsAsyncTask();
			
			String summary = findPreference("settings_key_voicemail_email").getSummary().toString();
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("settings_key_voicemail_email");
			if (editTextPreference != null) {
				// An empty summary becomes the set-email prompt; getVoicemailSettingsLocal maps
				// that exact text back to an empty email.
				summary = TextUtils.isEmpty(summary) ? getString(R.string.settings_key_voicemail_set_email) : summary;
				editTextPreference.setSummary(summary);
			}
		}
		
		final void changeVoicemailSettings(){
			isChangeVoicemailSetting = true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retValue = false;
			
			// Home handling is the same as on the other fragments: a new SettingsActivity is
			// started.
			if (item.getItemId() == android.R.id.home) {
				Intent settings = new Intent(getActivity(), SettingsActivity.class);
				startActivity(settings);
				retValue = true;
				
			} else {
				retValue = super.onOptionsItemSelected(item);
			}
			
			return retValue;
		}

		/**
		 * Starts loading only if no task holds the slot. The empty description is still non-null,
		 * which onPreExecute checks.
		 */
		private void startRetrieveVoicemailSettingsAsyncTask(){
			if (mVoicemailAsyncTask == null) {
				mVoicemailAsyncTask = new RetrieveVoicemailSettingsAsyncTask(getActivity(), getText(R.string.please_wait).toString(),
						"");
				mVoicemailAsyncTask.execute();
			}
		}
		
		/**
		 * Returns whether a save was requested: true whenever there are unsent changes, even if
		 * another running task makes the start a no-op. In that case the dirty flag stays set.
		 */
		final boolean sendVoicemailSetting(){
			boolean isSend = false;
			if (isChangeVoicemailSetting) {
				isSend = true;
				startSendVoicemailSettingsAsyncTask(getVoicemailSettingsLocal());
			}
			return isSend;
		}
		
		private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings settings){
			if (mVoicemailAsyncTask == null) {
				mVoicemailAsyncTask = new SendVoicemailSettingsAsyncTask(getActivity(), settings, getText(R.string.please_wait).toString(), "", isFinishAfterSnedVoicemailSetting);
				mVoicemailAsyncTask.execute();
			}
		}
		
		/**
		 * Rebuilds the settings from the screen. The email comes from the summary, where the
		 * prompt text means no email, and mode is 0 when enabled and -1 when disabled. When
		 * disabled, it also asks the greeting preference to delete the recorded greeting, on every
		 * call.
		 */
		private Voicemail.Settings getVoicemailSettingsLocal(){
			Voicemail.Settings settings = new Voicemail.Settings();
			String emailSummary =  findPreference("settings_key_voicemail_email").getSummary().toString();
			
			if (emailSummary.equals(getString(R.string.settings_key_voicemail_set_email))) {
				settings.email = "";
			}else{
				settings.email = emailSummary;	
			}
			
			boolean isVoicemailEnable = ((CheckBoxPreference)findPreference("settings_key_voicemail_enable")).isChecked();
			settings.mode = isVoicemailEnable ? "0" : "-1";
			
			if (!isVoicemailEnable) {
				PreferenceGreetingVoicemail greeting = (PreferenceGreetingVoicemail) findPreference("settings_key_voicemail_record");
				greeting.greetingManager.sendDeleteFile();
			}
			
			return settings;
		}
		
		/**
		 * Applies server settings: any mode other than -1 turns the switch on, and an empty email
		 * leaves the current summary as it is. The email and greeting rows are then enabled or
		 * disabled to match.
		 */
		final void setVoicemailSettings(Voicemail.Settings settings){
			boolean isSwitchOn = !settings.mode.equals("-1");
			CheckBoxPreference voicemailEnablePreference = (CheckBoxPreference)findPreference("settings_key_voicemail_enable");
			voicemailEnablePreference.setChecked(isSwitchOn);
			
			if (!settings.email.isEmpty()) {
				Preference voicemailEmail = findPreference("settings_key_voicemail_email");
				voicemailEmail.setSummary(settings.email);
			}
			handleVoicemailEnable();
		}
		
		/**
		 * The email and greeting rows are usable only while voicemail is enabled.
		 */
		final void handleVoicemailEnable(){
			CheckBoxPreference voicemailEnablePreference = (CheckBoxPreference)findPreference("settings_key_voicemail_enable");
			
			Preference emailPreference = findPreference("settings_key_voicemail_email");
			emailPreference.setEnabled(voicemailEnablePreference.isChecked());
			Preference greetingPreference = findPreference("settings_key_voicemail_record");
			greetingPreference.setEnabled(voicemailEnablePreference.isChecked());
		}
		
		/**
		 * Loads the current settings on a background thread and applies them on the UI thread; a
		 * null result shows an error toast instead.
		 */
		class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask{

			private Voicemail.Settings mSettings;
			
			public RetrieveVoicemailSettingsAsyncTask(Activity activity, String title, String description) {
				super(activity, title, description);
			}

			@Override
			protected Void doInBackground(Void... params) {
				mSettings = Voicemail.retrieveVoicemailSettings();
				return null;
			}

			@Override
			protected void onPostExecute() {
				Voicemail.Settings settings = mSettings;
				Log.d("MainVoicemailActivity retrieved settings : " + settings);
				
				if (settings == null) {
					Toast.makeText(mActivity, R.string.voicemail_error_retrieving_settings, Toast.LENGTH_LONG).show();
				} else {
					setVoicemailSettings(mSettings);
				}			
			}
			
			@Override
			protected boolean isTaskCancellable() {
				return true;
			}
		}
		
		/**
		 * Sends the settings built from the screen. Its finish flag is a copy taken at
		 * construction, so later changes to the fragment's flag do not affect it.
		 */
		class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask{

			private Voicemail.Settings mSettings;
			private boolean mResult;
			private boolean isFinishAfterSnedVoicemailSetting;
			
			public SendVoicemailSettingsAsyncTask(Activity activity, Voicemail.Settings settings, String title, String description, boolean isFinishAfterSnedVoicemailSetting) {
				super(activity, title, description);
				mSettings = settings;
				
				this.isFinishAfterSnedVoicemailSetting = isFinishAfterSnedVoicemailSetting;
			}

			@Override
			protected Void doInBackground(Void... params) {
				mResult = Voicemail.sendVoicemailSettings(mSettings);
				return null;
			}

			@Override
			protected void onPostExecute() {
				// On completion, whether or not it succeeded, the dirty flag is cleared, the
				// activity finishes if asked, and the rows are updated to match the checkbox. A
				// failure also shows an error toast.
				if (!mResult) {
					Toast.makeText(mActivity, R.string.voicemail_error_saving_settings, Toast.LENGTH_LONG).show();
				}

				isChangeVoicemailSetting = false;
				
				if (isFinishAfterSnedVoicemailSetting) {
					mActivity.finish();
				}

				handleVoicemailEnable();
			}
			
			@Override
			protected boolean isTaskCancellable() {
				return true;
			}
			
			/**
			 * Cancelling a save closes the activity. finish must run before super.onCancelled,
			 * because handleTaskFinished there sets mActivity to null.
			 */
			@Override
			protected void onCancelled() {
				mActivity.finish();
				super.onCancelled();
			}
		}
		
		/**
		 * Base for both tasks. It shows a progress dialog from construction until the task ends
		 * and cancels the task when that dialog is dismissed. At either kind of end it frees the
		 * fragment's task slot and drops its activity reference.
		 */
		abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnDismissListener {
			protected Activity mActivity;
			private String mTitle;
			private String mDescription;
			
			ProgressDialog mProgressDialog;
			
			public VoicemailAsyncTask(Activity activity, String title, String description) {
				mDescription = description;
				mTitle = title;
				// The dialog is shown as soon as the task is constructed, before execute is
				// called.
				updateHostActivity(activity);
			}
			
			public void updateHostActivity(Activity activity) {
				mActivity = activity;
				setProgressDialogVisible(true);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				setProgressDialogVisible(false);
				handleTaskFinished();
			}
			
			@Override
			final protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setProgressDialogVisible(false);		
				// The subclass hook is skipped when the activity is already finishing, but the
				// slot is still released.
				if (!mActivity.isFinishing()) {
					onPostExecute();
				}
				
				handleTaskFinished();
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The dialog already exists from the constructor, so showProgressBar does nothing
				// here unless it was hidden in between.
				if (mDescription != null) {
					setProgressDialogVisible(true);	
				}
			}
			
			private void setProgressDialogVisible(boolean visible){
				// Dialog changes are skipped once the activity is finishing.
				if (!mActivity.isFinishing()) {
					if (visible) {
						showProgressBar();			
					} else {
						hideProgressBar();
					}
				}
			}
			
			private void showProgressBar(){
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(mActivity, mTitle, mDescription);
					// A cancellable dialog can be closed with back, and that dismissal cancels the
					// task through onDismiss.
					mProgressDialog.setCancelable(isTaskCancellable());
					mProgressDialog.setOnDismissListener(this);
				}		
			}
			
			private void hideProgressBar(){
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						dimmissProgressBar();
					}
					
					// Cleared even when the dialog was not showing, so a later show creates a new
					// dialog.
					mProgressDialog = null;
				}			
			}
			
			private void dimmissProgressBar(){
				// An IllegalArgumentException from dismiss is logged rather than rethrown, so the
				// cleanup in the callers still runs.
				try{					
					mProgressDialog.dismiss();				
				}catch(IllegalArgumentException e){
					Log.e(	"VoicemailAsyncTask ",e);
				}
			}
			
			@Override
			final public void onDismiss(DialogInterface dialog) {
				// Any dismissal, whether by back or by hideProgressBar, calls cancel(true), which
				// interrupts doInBackground if it is still running.
				cancel(true);
			}
			
			private void handleTaskFinished(){
				// Frees the fragment's task slot so a new load or save can start. mActivity is
				// null afterwards and must not be used.
				mVoicemailAsyncTask = null;
				mActivity = null;
			}
			
			/**
			 * Subclasses decide whether back may close the dialog and how to handle the result on
			 * the UI thread.
			 */
			abstract protected boolean isTaskCancellable();
			abstract protected void onPostExecute();
		}
	}
	
}
