/*
 * Runs the sign-up and log-in screens. It picks a starting fragment from an intent extra, swaps
 * fragments in one container as the user moves between phone, code and username screens, and
 * forwards their requests to two handlers. The phone handler reports back through this activity's
 * own state-provider methods, and the username handler through an anonymous provider built in
 * onCreate. Both kinds of callback hop onto the UI thread to close progress dialogs, show toasts
 * or move on. Every account result ends in setUserDataAndGo, which stores credentials, starts Main
 * and closes the sign-up activities.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationDialogProvider.DialogListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

/**
 * Acts as the phone-number handler's callback target, so that handler's results arrive through the
 * overridden methods below, from whatever thread the handler uses.
 */
public class SignUpActivity extends FragmentActivity implements ISignUpByNumberStateProvider {

    private static final String TAG = "FragmentActivity";
    /**
     * Intent extra key holding one of the two START_ values below; onCreate reads it once.
     */
    private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";
    private static final int START_PHONE_NUMBER_FRAGMENT = 0;
    private static final int START_EMAIL_OR_USERNAME_FRAGMENT = 1;
    /**
     * Starts as a plain Fragment so that the class check in openFragment differs for the first
     * real screen, which is therefore always shown.
     */
    private Fragment currentFragment = new Fragment();

    private SignUpByNumberHandler signUpByNumberHandler;
    private SignUpByUsernameHandler signUpByUsernameHandler;

    /**
     * Progress dialog for the phone flow, set by showProgressDialog and cleared by
     * cancelProgressDialog; the username flow keeps its own dialog inside its provider.
     */
    private ProgressDialog mProgress;

    /**
     * Builds an intent that opens on the phone-number screen, which is also what onCreate falls
     * back to when the extra is missing.
     */
    public static Intent newInstanceSignUpByPhoneNumber(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
        return intent;
    }

    /**
     * Builds an intent that opens on the username log-in screen instead.
     */
    public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_OR_USERNAME_FRAGMENT);
        return intent;
    }

    /**
     * Creates both handlers before any fragment is shown, so fragments may call sendCode, register
     * or logIn as soon as they appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        signUpByNumberHandler = new SignUpByNumberHandler(SignUpActivity.this, this);
        // The phone handler is opened here with a device id and closed in onDestroy, so it spans
        // the activity's lifetime.
        signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
        signUpByUsernameHandler = new SignUpByUsernameHandler(this,
            createSignUpByUsernameStateProvider());
        // Back pops the code screen, so the screen shown again becomes the one compared with.
        getSupportFragmentManager().addOnBackStackChangedListener(
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentFragment);
                }
            });

        // A missing extra counts as the phone screen; any other value, not just 1, opens the
        // username log-in screen.
        if (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)
                == START_PHONE_NUMBER_FRAGMENT) {
            openFragment(SignUpByNumberFragment.newInstance(), false);
        } else {
            // The log-in screen starts with empty registration parameters and an empty number, so
            // nothing is prefilled.
            openFragment(LogInByUsernameFragment.newInstance(new RegistrationParameters("", "", "", ""), new RegistrationNumber("", "")), false);
        }
    }

    /**
     * Tracks the fragment shown here, also after Back. A request for the class shown is dropped even
     * when its arguments differ, so e.g. a second LogInByUsernameFragment with new data is not shown.
     */
    private void openFragment(Fragment fragment, boolean addToBackStack) {
        // Only switch when a fragment of a different type is requested
        if (!fragment.getClass().equals(currentFragment.getClass())) {
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();

            // replace removes whatever fragment sits in the container, so only one sign-up screen
            // is attached there at a time.
            transaction.replace(R.id.contentFragment, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }

            // commit is carried out later on the main thread, so currentFragment is set right away
            // rather than read back from the fragment manager, which keeps quick successive calls
            // consistent.
            transaction.commit();
            currentFragment = fragment;
        }
    }

    /**
     * Screens opened without the back stack replace the current one outright; Back then leaves the
     * activity instead of returning to the screen replaced.
     */
    public void openSignUpByNumberFragment() {
        openFragment(SignUpByNumberFragment.newInstance(), false);
    }

    public void openLogInByUsernameFragment(RegistrationParameters data, RegistrationNumber phone) {
        openFragment(LogInByUsernameFragment.newInstance(data, phone), false);
    }

    public void openSignUpByLoginFragment() {
        openFragment(SignUpByLoginFragment.newInstance(), false);
    }


    /**
     * The code screen is the only one put on the back stack, so Back returns to the screen the
     * number was entered on.
     */
    public void openSignUpCodeFragment(RegistrationNumber rnumber) {
        openFragment(SignUpCodeFragment.newInstance(rnumber), true);
    }

    /**
     * Step two submits the received code; the dialog shown here is closed by whichever callback
     * the handler delivers for it.
     */
    public void sendCode(RegistrationNumber rnumber, String code) {
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        signUpByNumberHandler.registerStepTwo(rnumber, code, false);
    }

    /**
     * Same step-one call as fireSendSms but with "-2" instead of "-1", and without a progress
     * dialog.
     */
    public void registrationCall(RegistrationNumber rn) {
        signUpByNumberHandler.registerStepOne(rn, "-2", false);
    }

    /**
     * Shows the dialog first; a later step-one callback such as onSmsState, onSmsPending or one of
     * the error callbacks closes it.
     */
    public void fireSendSms(RegistrationNumber rn) {
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        signUpByNumberHandler.registerStepOne(rn, "-1", false);
    }

    /**
     * Answers from the phone handler's state for the given number.
     */
    public boolean wasSmsSent(String phoneNumber) {
        return signUpByNumberHandler.wasSmsSent(phoneNumber);
    }

    /**
     * Replaces the reference without dismissing any earlier dialog, so each call is meant to be
     * paired with cancelProgressDialog.
     */
    public void showProgressDialog(@StringRes int titleId, @StringRes int messageId) {
        mProgress = ProgressDialog.show(this, getText(titleId), getText(messageId));
    }

    /**
     * Nulling the field makes repeat calls no-ops, since many callbacks below call this even when
     * no dialog is showing.
     */
    protected void cancelProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so the handler stops while the activity is still intact.
        signUpByNumberHandler.close();
        super.onDestroy();
    }

    /**
     * Each callback from here on posts its work with runOnUiThread, because dialogs, toasts and
     * fragment changes must run on the UI thread.
     */
    @Override
    public void onRegistrationStepOneResponse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onRedistrationStepTwoResponse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    /**
     * An existing account is logged into directly; the empty display name makes setUserDataAndGo
     * fall back to the number.
     */
    @Override
    public void onAccountAlreadyExists(final String userName, final String password,
        final RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                setUserDataAndGo(userName, password, "", rn);
            }
        });
    }

    /**
     * Unlike the other messages, this toast text is a literal rather than a string resource.
     */
    @Override
    public void onBadlyDeactivatedAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, "Badly deactivated account error",
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onApiErrorSmsSentError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, R.string.registration_try_in_hour,
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWrongNumberSmsSentError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, R.string.registration_wrong_number,
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Blacklisted numbers, server errors, unknown errors, callback use and activation errors only
     * close the dialog, with no message to the user.
     */
    @Override
    public void onBlacklistedNumberSmsSentError(RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this,
                    getText(R.string.registration_problem_with_internet_connection),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void seServerInternalError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onUnknownError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onTooManySmsRequests(RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this,
                    getText(R.string.registration_too_many_sms_request_from_the_same_device),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Wrong-code and too-many-attempts results only close the dialog and show a toast; the code
     * screen stays current so the user can try again.
     */
    @Override
    public void onWrongAuthorizationCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_wrong_authorisation_code),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onTooManyAuthorizationAttempts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_too_many_authorisation_attempts),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The activated flag is ignored, so this and onSmsPending both show the code screen; if the
     * code screen is already current, openFragment leaves it as it is.
     */
    @Override
    public void onSmsState(Boolean activated, final RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                openSignUpCodeFragment(rn);
            }
        });
    }

    @Override
    public void onSmsPending(final RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                openSignUpCodeFragment(rn);
            }
        });
    }

    @Override
    public void onAccountActivated(final String username, final String password,
        final RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                setUserDataAndGo(username, password, "", rn);
            }
        });
    }

    @Override
    public void onCallbackUsed(RegistrationNumber rn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    /**
     * Leaves the progress dialog alone and only picks the toast text from success.
     */
    @Override
    public void onFeedbackSent(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast;
                if (success) {
                    toast = Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_we_will_get), Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });
    }

    @Override
    public void onCallbackStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_callback_started),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAccountActivationError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onAlreadyExistNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_already_exist_number),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAlreadyAssignedNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_already_assigned_number),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onNoAccountForNumber(RegistrationNumber rn) {
    }


    /**
     * rn must be non-null, since its fields are read on every call. Example: with displayName ""
     * and rn.preparedNumber "+48123", "+48123" is stored as the display name; if preparedNumber is
     * also empty, the second check falls back to username.
     */
    protected void setUserDataAndGo(String username, String password, String displayName,
        RegistrationNumber rn) {
        if (StringUtils.isNullOrEmpty(displayName)){
        displayName = rn.preparedNumber;
        }

        // All settings go through one editor and are saved together by the commit below, before
        // the profile and account calls that follow.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(username);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(rn.countryCode);
        editor.get("settings_key_country_iso").setValue(rn.countryIso);
        // The prepared number is stored as the registration username, separately from the account
        // username stored above.
        editor.get("settings_key_registration_username").setValue(rn.preparedNumber);
        if (TextUtils.isEmpty(displayName)) {
            editor.get("settings_key_display_name").setValue(username);
        } else {
            editor.get("settings_key_display_name").setValue(displayName);
        }

        editor.commit();

        // The profile login is written only after the settings commit, so both hold the same
        // username.
        MyProfileProvider.getProfile().edit().setLogin(username).commit();
        Authenticator.registerAppAccount(this, username, password, password);

        Intent intent = new Intent(this, Main.class);
        // CLEAR_TOP brings Main forward. finishAffinity then closes this activity and those below
        // it in the task that share its affinity, so Back from Main does not lead into sign-up
        // again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityCompat.finishAffinity(this);
    }




    /**
     * Username registration; its outcome arrives through the provider built by
     * createSignUpByUsernameStateProvider.
     */
    public void register(RegistrationParameters data, RegistrationNumber phone) {
        signUpByUsernameHandler.register(data, phone);
    }

    /**
     * Passes this activity along with the credentials; the outcome comes back through the
     * provider's onStart, onEnd and account or error callbacks.
     */
    public void logIn(String userName, String password, RegistrationNumber phone) {
        signUpByUsernameHandler.loginWithVippieIdFP(this, userName, password, phone);
    }

    /**
     * Builds the listener for the username handler. Unlike the phone callbacks, these mostly leave
     * the activity's dialog alone and manage their own, shown in onStart and removed in onEnd.
     */
    private ISignUpByUsernameStateProvider createSignUpByUsernameStateProvider() {
        return new ISignUpByUsernameStateProvider() {
            // Shadows the activity's mProgress; only onStart and onEnd in this provider use this
            // field.
            ProgressDialog mProgress;

            // Server, unknown, badly-deactivated and too-many-devices results are ignored here,
            // with no toast or dialog change.
            @Override
            public void seServerInternalError() {
            }

            @Override
            public void onUnknownError() {
            }

            @Override
            public void onConnectionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_problem_with_internet_connection),
                            Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onBadlyDeactivatedAccount() {
            }

            @Override
            public void onTooManyDevices() {
            }

            // vippieId is passed as the display name, so when it is empty the prepared number
            // becomes the display name. The toast is shown before setUserDataAndGo finishes the
            // activity.
            @Override
            public void onAccount(final String username, final String password, final String vippieId,
                final RegistrationNumber rn) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_activated_account), Toast.LENGTH_LONG)
                            .show();
                        setUserDataAndGo(username, password, vippieId, rn);
                    }
                });
            }

            @Override
            public void onWrongUserPass() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG)
                            .show();
                    }
                });
            }

            // The message is formatted with the app name; the username passed in is not shown.
            @Override
            public void onUsedVippieId(final String uniqueUsername) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getString(R.string.registration_used_vippie_id,
                            getString(R.string.app_name));
                        Toast.makeText(SignUpActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Shows a dialog; confirming it opens the log-in screen with the same data and number.
            @Override
            public void onWaitingForActivation(final RegistrationParameters data,
                final RegistrationNumber phone) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAccountActivationInProgress(data, phone);
                    }
                });
            }

            @Override
            public void onUsedEmail(final String uniqueUsername) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_used_email), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onWrongEmail(final String uniqueUsername) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG)
                            .show();
                    }
                });
            }

            @Override
            public void onNotActivated() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This closes the activity's phone-flow dialog, not the one this provider
                        // shows in onStart; that one is closed by onEnd.
                        cancelProgressDialog();
                        Toast.makeText(SignUpActivity.this,
                            getText(R.string.registration_not_activated), Toast.LENGTH_LONG)
                            .show();
                    }
                });
            }

            @Override
            public void onEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The isShowing check skips dialogs already gone, and the field is cleared
                        // either way so the next onStart starts fresh.
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.cancel();
                        }
                        mProgress = null;
                    }
                });
            }

            @Override
            public void onStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Overwrites any earlier dialog reference, so onStart and onEnd are
                        // expected to arrive in pairs.
                        mProgress = ProgressDialog.show(SignUpActivity.this,
                            getText(R.string.profile_progress_title),
                            getText(R.string.registration_loging_in));
                    }
                });
            }
        };
    }

    /**
     * The captured data and number reach the log-in screen only on the positive button; both
     * buttons dismiss the dialog.
     */
    protected void showAccountActivationInProgress(final RegistrationParameters data,
        final RegistrationNumber phone) {
        DialogListener listener = new DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, Object... params) {
                openLogInByUsernameFragment(data, phone);
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                dialog.dismiss();
            }
        };

        // The layout is set on the window after show(), making the dialog as wide as the screen
        // and as tall as its content.
        RegistrationDialogProvider
            .getAccountActivationInProgressDialog(this, listener)
            .show().getWindow().setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
