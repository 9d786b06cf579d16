/*
 * Shows and edits the signed-in user's profile: phone number, e-mail, ID, presence status, avatar
 * and password, with links to the details, numbers and account screens. On creation a cancelable
 * progress dialog appears while the profile is fetched. MyProfileDownloadedListener then fills the
 * views and asks the password manager whether a password exists. The password manager's callbacks
 * run on the UI thread and drive both the progress dialog and the password row. E-mail and ID
 * changes collect in one lazily created profile editor that is uploaded in onDestroy, while the ID
 * itself is checked with the server on a worker thread.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment.OnMyProfilePhotoChanged;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.MyProfileProvider.OnProfileListener;
import unique.packagename.features.profile.dialog.SetEmailDialog;
import unique.packagename.features.profile.dialog.SetPasswordDialog;
import unique.packagename.features.profile.dialog.SetVippieIdDialog;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.number.ChangeNumberFragment;
import unique.packagename.registration.number.ChangeNumberFragment.OnChangeNumberResult;
import unique.packagename.ui.StatusInputAlert;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Also receives photoChanged from PhotoChangeDialogFragment and onChangeNumberSuccess from
 * ChangeNumberFragment; its registration button callbacks do nothing here.
 */
public class MyProfileActivity extends VippieActionBarActivity implements OnMyProfilePhotoChanged, IOnRegistrationBtnListener, OnChangeNumberResult {

	public static final String DELETE_VALUE_JSON = "NULL";
	/**
	 * Server answers for the ID are compared as strings: "200" means accepted, while the 408 and
	 * 405 constants below mark a taken name and a server failure.
	 */
	private static final String RESPONSE_OK = "200";
	/**
	 * Request code used for both DetailsActivity and UserDidNumberActivity; onActivityResult
	 * ignores their results.
	 */
	public static final int SHOW_DETAILS = 6;
	private static final int GET_PROFILE = 4;
	protected ImageView mAvatar;

	private TextView mPhone;
	ImageView mPresenceIcon;
	TextView mStatus;
	TextView mEmail;
	TextView mVippieID;
	TextView mPasswordTv;
	SetVippieIdDialog setVippieIdDialog;
	private SetPasswordDialog setPasswordDialog;
	private StateIconHandler mStateIconHandler;
	private IAvatarListener mAvatarListener;
	ProgressDialog mProgress;
	private static final int SENT_OK = 200;
	private static final String USERNAME_ALREADY_EXISTS = "408";
	private static final String USERNAME_SERVER_ERROR = "405";
	public static final String ACTION_SET_AVATAR = "action_set_avatar";
	public static final String EXTRA_AVATAR_URI = "extra_avatar_uri";

	/**
	 * Starts as the object returned by MyProfileProvider and is replaced by the downloaded one in
	 * MyProfileDownloadedListener.
	 */
	IMyProfile mUserProfile = null;
	/**
	 * Created on the first e-mail or ID change and committed in onDestroy, so several edits are
	 * uploaded together.
	 */
	IMyProfileEditor mUserProfileEditor = null;

	/**
	 * Set once the downloaded profile has a non-empty user name; after that the ID field can no
	 * longer be edited.
	 */
	boolean isLoginStored = false;
	UserPasswordManager passManager;
	/**
	 * Set in onDestroy, so a late ID response can tell that the shared editor has already been
	 * committed.
	 */
	private boolean mDestroyed = false;

	public static final String VIPPIE_AVATAR_TEMP = "VippieAvatarTemp.jpg";
	public static final String VIPPIE_CROP_TEMP = "VippieCropTemp.jpg";
	public static final String PLUS_SIGN = "+";

	/**
	 * Created as a field, so it is bound to the thread that builds the activity, normally the main
	 * thread. The avatar listener posts to it to update views, and it maps the ERROR_* codes to
	 * long toasts.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_WRONG_EMAIL:
				showMessageInToast(R.string.profile_error_email_wrong);
				break;
			case ERROR_USED_EMAIL:
				showMessageInToast(R.string.profile_error_email_used);
				break;
			case ERROR_SETTING_ID:
				// The ID error text is formatted with the app name before it is shown.
				String error = getString(R.string.profile_error_id_error);
				error = String.format(error, getString(R.string.app_name));
				showMessageInToast(error);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Builds an intent that opens this screen; on first creation onCreate sees the action and
	 * starts the photo dialog with the given picture URI.
	 */
	public static Intent getSetAvatarIntent(Context context, String uri) {
		Intent i = new Intent(context, MyProfileActivity.class);
		i.setAction(ACTION_SET_AVATAR);
		i.putExtra(EXTRA_AVATAR_URI, uri);
		return i;
	}

	private void showMessageInToast(int resId) {
		String msg = getString(resId);
		showMessageInToast(msg);

	}

	private void showMessageInToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.my_profile_activity);
		// The password manager and progress dialog are set up before the profile fetch, because
		// the download listener uses passManager and onProfileError dismisses mProgress.
		setupPasswordManager();
		setupProgresDialog();

		// remembering reference to object which
		// represent profile object

		mUserProfile = MyProfileProvider.fetchProfileIfNeeded(this, new MyProfileDownloadedListener(), true);

		mAvatar = (ImageView) findViewById(R.id.avatar_image);

		mPresenceIcon = (ImageView) findViewById(R.id.avatar_status_icon);

		mPhone = (TextView) findViewById(R.id.profile_your_number_val);
		setupPhoneSection();

		mEmail = (TextView) findViewById(R.id.profile_email_val);
		// Shows whatever the provider holds now; the download listener overwrites it when fresh
		// data arrives.
		mEmail.setText(mUserProfile.getEmail());
		mEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSetEmailDialog();
			}
		});

		mVippieID = (TextView)findViewById(R.id.profile_vippie_id_val);
		mVippieID.setText(mUserProfile.getUserName());
		mVippieID.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSetVippieIdDialog();
			}
		});
		mVippieID.setHint(String.format(getString(R.string.profile_vippie_id), getString(R.string.app_name)));
		mStatus = (TextView) findViewById(R.id.profile_status);
		mStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				provideStatusOnClickAction(mStatus, mPresenceIcon);
			}
		});

		LinearLayout profileDetailsSection = (LinearLayout) findViewById(R.id.profile_details_section);
		LinearLayout didsDetailsSection = (LinearLayout) findViewById(R.id.dids_details_section);
		LinearLayout accountDetailsSection = (LinearLayout) findViewById(R.id.account_details_section);
		mPasswordTv = (TextView) findViewById(R.id.profile_password_val);

		mStatus.setHint(getString(R.string.profile_my_status));

		mAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final PhotoChangeDialogFragment photoChangeDialogFragment = PhotoChangeDialogFragment.newInstance(true);
				photoChangeDialogFragment.show(getSupportFragmentManager(), "photoChange");
			}
		});

		// The details and number screens are started for a result under SHOW_DETAILS, while the
		// account screen is started without one.
		profileDetailsSection.setOnClickListener(prepareProfileDetailsOnClickListener());
		didsDetailsSection.setOnClickListener(prepareNumberDetailsOnClickListener());
		accountDetailsSection.setOnClickListener(prepareAccountOnClickListener());

		// These helpers use mPresenceIcon and mAvatar, so they must run after the views are looked
		// up.
		setupStateIconHandler();
		setupAvatarListener();
		setMyOwnAvatarImage();
		// a picture set as the avatar elsewhere (getSetAvatarIntent) is cropped and uploaded as a picked one
		if (icicle == null && ACTION_SET_AVATAR.equals(getIntent().getAction())) {
			// icicle is null only on first creation, so recreating the activity, for example on
			// rotation, does not open the dialog again.
			PhotoChangeDialogFragment.newInstance(true, getIntent().getStringExtra(EXTRA_AVATAR_URI))
					.show(getSupportFragmentManager(), "photoChange");
		}
	}
	
	/**
	 * Kept as a field so the OK listener can read the input from the dialog instance it was
	 * attached to.
	 */
	SetEmailDialog showSetEmailDialog;

	protected void showSetEmailDialog() {
		showSetEmailDialog = new SetEmailDialog(this, mEmail);
		showSetEmailDialog.setOkBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new address is only stored in the editor and shown on screen; it is uploaded
				// when onDestroy commits the editor.
				String userInputEmail = showSetEmailDialog.getUserInputEmail();
				if (mUserProfileEditor == null) {
					mUserProfileEditor = mUserProfile.edit();
					
				}
				mUserProfileEditor.setEmail(userInputEmail);
				mEmail.setText(userInputEmail);
				showSetEmailDialog.dismiss();
			}
		});
		showSetEmailDialog.show();
		
	}

	@Override
	public void onBackPressed() {
		final FragmentManager supportFragmentManager = getSupportFragmentManager();
		// Looked up by the same tag that setupPhoneSection uses when adding the fragment.
		final ChangeNumberFragment fragment = (ChangeNumberFragment) supportFragmentManager.findFragmentByTag(ChangeNumberFragment.class.getSimpleName());
		// While the fragment is attached, back goes to it only if it is added and visible;
		// otherwise the press is consumed and the activity stays open.
		if (fragment != null) {
			if (fragment.isAdded() && fragment.isVisible()) {
				fragment.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void setupPasswordManager() {
		// Each callback switches to the UI thread with runOnUiThread before touching views, toasts
		// or dialogs.
		passManager = new UserPasswordManager(this, new IUserPasswordManager() {

			@Override
			public void onRequestStart() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The progress dialog is shown again only if it exists and is hidden; once
						// onStop has cleared mProgress, nothing is shown.
						if (mProgress != null && !mProgress.isShowing())
							setupProgresDialog();
					}
				});
			}

			@Override
			public void onRequestEnd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Skips the dismiss while the activity is finishing.
						if (mProgress != null && mProgress.isShowing() && !isFinishing()) {
							mProgress.dismiss();
						}
					}
				});
			}

			@Override
			public void onPasswordSetResult() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.password_set_success));
						// Masks the row and switches its click listener to the mode for an
						// existing password.
						mPasswordTv.setText("******");
						mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						mPasswordTv.setOnClickListener(onPasswordClicked(true));
					}
				});
			}

			@Override
			public void onPasswordExistResult(final boolean isPasswordExist) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The flag reaches SetPasswordDialog through onPasswordClicked, so the
						// dialog mode follows the server's answer.
						mPasswordTv.setOnClickListener(onPasswordClicked(isPasswordExist));
						if (isPasswordExist) {
							mPasswordTv.setText("******");
							mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mPasswordTv.setHint(R.string.set_password);
						}
					}
				});
			}

			@Override
			public void onPasswordErrorUnknown() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.password_unknown_error));
					}
				});
			}

			@Override
			public void onPasswordErrorWrongOldPassword() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.password_wrong_old_pass));
					}
				});
			}

			@Override
			public void onPasswordChangedResult() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.password_changed));
					}
				});
			}

			@Override
			public void onCommunicationError() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.password_communication_error));
					}
				});
			}

			@Override
			public void onPasswordErrorNewPassEqualsOld() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.new_password_equals_old_error));
					}
				});
			}

		});
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final void setupProgresDialog() {
		// Any earlier dialog is dismissed first, so mProgress holds at most one visible progress
		// dialog.
		if (mProgress != null)
			mProgress.dismiss();
		mProgress = ProgressDialog.show(this, getText(R.string.profile_progress_title), getText(R.string.profile_progress_message));
		mProgress.setCancelable(true);
		mProgress.setCanceledOnTouchOutside(false);
		// Cancelling with back while loading gives up on the profile and closes the whole screen.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d("MyProfile: profile data obtaining canceled");
				Toast.makeText(MyProfileActivity.this, getString(R.string.profile_data_canceled), Toast.LENGTH_LONG).show();
				finish();
			}
		});
		mProgress.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	private OnClickListener prepareProfileDetailsOnClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyProfileActivity.this, DetailsActivity.class);
				startActivityForResult(intent, SHOW_DETAILS);
			}
		};
	}

	private OnClickListener prepareNumberDetailsOnClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				startNumberDetailsActivity();
			}
		};
	}

	private OnClickListener prepareAccountOnClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				startAccountDetailsActivity();
			}
		};
	}

	private void updateUserProfileData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterSipListener in onPause, so presence icon updates arrive only while
		// the screen is in front.
		mStateIconHandler.registerSipListener();
		final Settings settings = VippieApplication.getSettings();
		final IMyProfile profile = MyProfileProvider.getProfile();
		// The status is read from the provider's current profile on each resume, so a change made
		// elsewhere shows on return.
		mStatus.setText(profile.getPresenceText());
		// A stored registration number replaces the shown text; an empty one leaves the field as
		// it is.
		String phoneNumber = settings.getRegistrationNumber();
		if (!TextUtils.isEmpty(phoneNumber))
			setPhoneNumber(phoneNumber);
		// check if avatar is available
		if (MyProfileProvider.getProfile().getAvatarTimestamp() != 0) {
			setMyOwnAvatarImage();
		} else {
			// no avatar yet, request it
			VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
			VippieApplication.getSipManager().getAvatarsManager().getMyAvatar(this);
		}
	}

	/**
	 * Example: "48123456" is shown as "+48123456". An empty string clears the field and installs
	 * the change-number click listener again.
	 */
	final void setPhoneNumber(String number) {
		if (number.length() == 0) {
			mPhone.setText("");
			setupPhoneSection();
		} else {
			mPhone.setText(PLUS_SIGN + number);
		}
	}

	/**
	 * Loads the URI that AvatarManager reports into mAvatar, passing the R.string.message_me text
	 * as the loader's third argument.
	 */
	final void setMyOwnAvatarImage() {
		String imgUrl = AvatarManager.getInstance().getMyAvatarUri();
		AppImageLoader.getInstance().displayPhoto(imgUrl, mAvatar, getString(R.string.message_me));
	}

	private void setupAvatarListener() {
		mAvatarListener = new IAvatarListener() {

			@Override
			public void onNewAvatarThumbnailDownloaded(String fileUrl) {

			}

			@Override
			public void onMyProfileAvatarDownloaded() {
				// The download callback is posted to mHandler so the image view is updated on the
				// thread that owns it; the other two callbacks are ignored.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setMyOwnAvatarImage();
					}
				});
			}

			@Override
			public void onNewAvatarDownloaded(String fileUrl) {
			}
		};
	}

	/**
	 * Shows the current registration state at once; live updates start when onResume registers the
	 * SIP listener.
	 */
	private void setupStateIconHandler() {
		mStateIconHandler = new StateIconHandler(mPresenceIcon);
		mStateIconHandler.updateRegistrationStatus();
	}

	/**
	 * Removes click listeners and focus from the e-mail and ID fields, so no edit dialog can be
	 * opened from them.
	 */
	final void disableEditTexts() {
		disableEmailEditText();
		disableVippieIdEditText();
	}

	final void disableVippieIdEditText() {
		mVippieID.setOnClickListener(null);
		mVippieID.setFocusable(false);
	}

	private void disableEmailEditText() {
		mEmail.setOnClickListener(null);
		mEmail.setFocusable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MyProfileActivity: onPause");
		// Balances the registrations made in onResume, so avatar and presence callbacks stop while
		// the screen is paused.
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		mStateIconHandler.unregisterSipListener();
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps the dialog window from outliving the visible activity; nulling the
		// field makes the password callbacks skip the dialog afterwards.
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("MyProfileActivity: onDestroy");
		mDestroyed = true;
		// Pending e-mail and ID edits are uploaded only here, and only if an editor was created.
		if (mUserProfile != null) {
			updateUserProfileData();
			if (mUserProfileEditor != null) {
				mUserProfileEditor.commitAndUpload(MyProfileActivity.this);
			}
		}
		super.onDestroy();
	}

	private void checkMyOwnAvatartOnFirstStart() {
	}

	public void provideStatusOnClickAction(TextView statusTV, ImageView statusImageView) {
		provideStatusOnClickAction(statusTV, statusImageView, this);
	}

	/**
	 * The static form lets other activities open the same status input for their own text and icon
	 * views.
	 */
	public static void provideStatusOnClickAction(TextView statusTV, ImageView statusImageView, Activity activity) {
		StatusInputAlert statusInputAlert = new StatusInputAlert(activity);
		statusInputAlert.showInputAlert(statusTV, statusImageView);
	}

	/**
	 * Helper method, says if the user has entered a vippie ID that is not stored yet
	 * 
	 * @return - true, if no login is stored and the ID field is not empty
	 */
	private boolean wasVippieIDChanged() {
		if (!isLoginStored && mVippieID.getText().length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled: SHOW_DETAILS results are dropped and other request
		// codes go to the superclass, while any other result code is ignored entirely.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case SHOW_DETAILS:
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	final void startAccountDetailsActivity() {
		final Intent intent = new Intent(this, AccountFragmentActivity.class);
		startActivity(intent);
	}

	final void startNumberDetailsActivity() {
		final Intent intent = new Intent(this, UserDidNumberActivity.class);
		startActivityForResult(intent, SHOW_DETAILS);
	}

	/**
	 * Asks for confirmation before opening the number screen; the negative button only closes the
	 * dialog.
	 */
	public void showSureNumberDetailsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.profile_username_title);
		builder.setMessage(getString(R.string.profile_username_alert));
		builder.setPositiveButton(getString(R.string.button_yes), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startNumberDetailsActivity();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Makes the server call on the calling thread, which is why it is run from the worker in
	 * fireSetVippieID; the raw response string is returned without parsing.
	 */
	final String setVippieId(String loginString) {
		Log.d("MyProfileActivity: setVippieId");
		final MyProfileManager myProfileManager = new MyProfileManager();
		String response = myProfileManager.setUsername(loginString);
		Log.d("response for login: " + loginString + ": " + response);
		return response;
	}

	/**
	 * what values for mHandler: 409 and 410 are e-mail errors, and -1 is the ID error shown with
	 * the app name.
	 */
	private static final int ERROR_USED_EMAIL = 409;
	private static final int ERROR_WRONG_EMAIL = 410;
	private static final int ERROR_SETTING_ID = -1;

	final void handleResponseForVippieId(final String response, final String loginString) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A taken name keeps the dialog open with a hint and toggles the button and
				// progress back, undoing the toggle made by the OK click.
				if (USERNAME_ALREADY_EXISTS.equals(response)) {
					setVippieIdDialog.setHintMsg(R.string.set_username_already_in_use_please_choose_another);
					setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				} else if (USERNAME_SERVER_ERROR.equals(response)) {
					showMessageInToast(R.string.set_username_server_error_try_again_later);
				} else if (RESPONSE_OK.equals(response)) {
					// onDestroy has already committed the shared editor by this point, so that
					// editor can no longer carry the name.
					if (mDestroyed) {
						// the screen is already closed, so the name is uploaded on its own
						IMyProfileEditor editor = mUserProfile.edit();
						editor.setUserName(loginString);
						editor.commitAndUpload(MyProfileActivity.this);
						return;
					}
					// The accepted name is shown, the field is locked, and the name is queued in
					// the shared editor for upload in onDestroy.
					mVippieID.setText(loginString);
					disableVippieIdEditText();
					//write it into object MyProfile
					if (mUserProfileEditor == null) {
						mUserProfileEditor = mUserProfile.edit();
					}
					mUserProfileEditor.setUserName(loginString);
					setVippieIdDialog.dismiss();
				} else {
					showMessageInToast(R.string.set_username_unexpected_error_try_again_later);
				}
			}
		});
	}

	/**
	 * Callback from PhotoChangeDialogFragment; it reloads the avatar on the UI thread.
	 */
	@Override
	public void photoChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setMyOwnAvatarImage();
			}
		});
	}

	/**
	 * Each click builds a new SetPasswordDialog with the flag captured when this listener was
	 * created.
	 */
	final View.OnClickListener onPasswordClicked(final boolean isPasswordSet) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPasswordDialog(isPasswordSet);
			}
		};
	}

	final void showSetVippieIdDialog() {
		Log.d("MyProfileActivity: showSetVippieIdDialog");
		setVippieIdDialog = new SetVippieIdDialog(this);
		setVippieIdDialog.setOkBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String loginToSet = setVippieIdDialog.getUserInputName();
				// Hides the OK button and shows progress before the request; the result handler
				// toggles it back only for a taken name.
				setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				fireSetVippieID(loginToSet);
			}
		});
		setVippieIdDialog.show();
	}

	
	/**
	 * The request runs on a new thread that can outlive the screen; handleResponseForVippieId then
	 * moves the outcome to the UI thread.
	 */
	protected void fireSetVippieID(final String loginToSet) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String response = setVippieId(loginToSet);
				handleResponseForVippieId(response, loginToSet);
			}
		}).start();
	}

	final void showPasswordDialog(boolean isPassSet) {
		setPasswordDialog = new SetPasswordDialog(this, isPassSet, passManager);
		setPasswordDialog.show();
	}

	private boolean isDialogAvaiable() {
		if (setVippieIdDialog != null && setVippieIdDialog.isShowing() && !isFinishing()) {
			return true;
		}
		return false;
	}

	private void setupPhoneSection() {
		Log.d("xxx mPhone.getText()" + mPhone.getText());

		mPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replaces the whole content view with the fragment under its class name tag,
				// which onBackPressed looks up; the new number comes back through
				// onChangeNumberSuccess.
				ChangeNumberFragment fragment = new ChangeNumberFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(android.R.id.content, fragment, ChangeNumberFragment.class.getSimpleName());
				transaction.commit();
			}
		});
	}

	/**
	 * Registration step callbacks have no effect on this screen.
	 */
	@Override
	public void onRegistrationZeroStep(int requestCode) {

	}

	@Override
	public void onRegistrationTypeChangeClicked() {

	}

	@Override
	public void onChangeNumberSuccess(String phoneNumber) {
		// Shows the new number with a leading plus through setPhoneNumber.
		setPhoneNumber(phoneNumber);
	}

	/**
	 * Receives the result of the fetchProfileIfNeeded call started in onCreate.
	 */
	class MyProfileDownloadedListener implements OnProfileListener {

		@Override
		public void onProfileDownloaded(IMyProfile profile) {

			// The downloaded object replaces the initial one, so later edits start from fresh
			// data.
			mUserProfile = profile;
			final String userName = mUserProfile.getUserName();
			mVippieID.setText(userName);
			mEmail.setText(mUserProfile.getEmail());
			// A non-empty name means an ID already exists, so it is marked as stored and its field
			// is locked.
			if (!TextUtils.isEmpty(userName)) {
				isLoginStored = true;
				disableVippieIdEditText();
			}
			final String phone = mUserProfile.getPhone();
			// A non-empty phone is shown and saved as the registration number, which onResume
			// reads back.
			if (!TextUtils.isEmpty(phone)) {
				setPhoneNumber(phone);
				VippieApplication.getSettings().setRegistrationNumber(phone);
			}
			// The password check is skipped when the screen is already closing.
			if (!isFinishing()) {
				passManager.checkForPasswordSet();
			}
		}

		@Override
		public void onProfileError() {
			// Stops the loading dialog and locks e-mail and ID editing, because no profile data
			// arrived.
			if (mProgress != null) {
				mProgress.dismiss();
			}
			disableEditTexts();
		}
	}


	@Override
	public String getName() {
		return getString(R.string.more_my_profile);
	}

}
