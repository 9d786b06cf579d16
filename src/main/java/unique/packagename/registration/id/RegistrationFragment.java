/*
 * Runs a sign-up screen keyed by username. It reads four text fields and checks them inline with
 * setError whenever a field loses focus. On submit it checks them again, showing toasts, and
 * passes valid input to SignUpByUsernameHandler. That handler's progress and error callbacks
 * mostly post their UI work through mHandler to show a progress dialog, toasts or an activation
 * dialog. A nested state handler controls which table rows are visible. It starts with only the
 * username and password rows and reveals the rest the first time either of those fields changes
 * focus. State changes take effect only between open() and close(), which follow the create,
 * resume and pause calls.
 */
package unique.packagename.registration.id;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;
import unique.packagename.widget.DefocusableEditText;

@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

    /**
     * Starts with mWorking false and state ZERO. Until open() is called, setRegistrationState
     * calls are ignored.
     */
    private RegistrationActivityStateHandler mRegistrationStateHandler = new RegistrationActivityStateHandler();

    /**
     * Built in onCreateView through setupRegistrationHandler and used only by the next button's
     * click listener, so it is null before the view is created.
     */
    SignUpByUsernameHandler mRegistrationHandler;

    /**
     * Assigned in onAttach and called from switchToAllFromZero. Focus changes therefore rely on
     * onAttach having run first.
     */
    private IOnRegistrationBtnListener mCallback;

    DefocusableEditText mUsername;

    DefocusableEditText mPassword;

    DefocusableEditText mPasswordConf;

    DefocusableEditText mEmail;

    TextView email;

    LinearLayout mNextBtn;

    TableRow mSpinnerRow;

    TableRow mUsernameRow;

    TableRow mPasswordRow;

    TableRow mPasswordConfRow;

    TableRow mEmailRow;

    private DefocusableEditText[] mEditTexts = new DefocusableEditText[] {
            mUsername, mPassword, mPasswordConf, mEmail
    };

    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final int MIN_USERNAME_LENGTH = 6;

    @Override
    protected int getLayoutID() {
        return R.layout.registration_activity_id_register;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view comes from the base class's onCreateView, and every findViewById below
        // searches inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // This must run before setRegistrationState, because the state switch sets visibility on
        // rows that setupLoginComponent looks up. Without that order, those rows would still be
        // null.
        setupLoginComponent(view);
        setupRegistrationHandler(view);

        // open() comes first because setRegistrationState returns early while the handler is
        // closed. The constructor already stores ZERO, but this call is what actually hides the
        // rows for that state.
        mRegistrationStateHandler.open();
        mRegistrationStateHandler
                .setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);

        return view;
    }

    @Override
    public void onResume() {
        // Reopens the gate that onPause closed, so focus-driven state switches apply again after
        // resume.
        mRegistrationStateHandler.open();
        setupNumberBtnVisibility();
        super.onResume();
    }

    @Override
    public void onPause() {
        // While closed, setRegistrationState discards new states instead of queuing them.
        mRegistrationStateHandler.close();
        super.onPause();
    }

    private void setupLoginComponent(View view) {
        email = (TextView)view.findViewById(R.id.registration_email);
        mUsername = (DefocusableEditText)view.findViewById(R.id.registration_user_login);
        mPassword = (DefocusableEditText)view.findViewById(R.id.registration_vippie_pass_value);
        mPasswordConf = (DefocusableEditText)view
                .findViewById(R.id.registration_vippie_pass_value_conf);
        mEmail = (DefocusableEditText)view.findViewById(R.id.registration_vippie_email_value);
        mNextBtn = (LinearLayout)view.findViewById(R.id.registration_vippie_next);

        mNextBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so at most one toast
                // appears per click. register is called only when every field passes, and it gets
                // a fresh empty RegistrationNumber.
                hideKeyboard();
                RegistrationParameters pars = getRegistrationParams(true);
                if (pars.isValid) {
                    mRegistrationHandler.register(pars, new RegistrationNumber());
                }
            }

        });

        // The activation label's string resource is a format template, filled with the app name.
        email.setText(String.format(mActivity.getString(R.string.registration_activation_by_email),
                mActivity.getString(R.string.app_name)
        ));

        setEmailEditTextDoneAction();

        // These rows must be assigned before the state handler switches visibility. onCreateView
        // calls setupLoginComponent before setRegistrationState for this reason.
        mSpinnerRow = (TableRow)view.findViewById(R.id.registration_country_spiner_row);
        mUsernameRow = (TableRow)view.findViewById(R.id.registration_user_login_row);
        mPasswordRow = (TableRow)view.findViewById(R.id.registration_vippie_pass_value_row);
        mPasswordConfRow = (TableRow)view
                .findViewById(R.id.registration_vippie_pass_value_conf_row);
        mEmailRow = (TableRow)view.findViewById(R.id.registration_vippie_email_value_row);

        // Listeners are attached last because their callbacks read the fields and rows assigned
        // above.
        setupInputFieldsListeners();
    }

    private void setupInputFieldsListeners() {
        mUsername.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Runs on both gaining and losing focus, so simply entering the username field
                // moves the form from ZERO to ALL.
                switchToAllFromZero();

                if (!hasFocus) {
                    // isVippieIdValid returns a string resource id instead of a boolean. The
                    // "username correct" id means the name is accepted, and any other id is the
                    // message to show.
                    int validityMessageId = isVippieIdValid(getRegistrationParams(false).user);
                    // Clearing the error with null removes any message left from an earlier failed
                    // check.
                    boolean isValid = validityMessageId == R.string.set_username_msg_username_correct;
                    if (!isValid) {
                        String formatedString = getValidityStringFormated(validityMessageId);
                        mUsername.setError(formatedString);
                    } else {
                        mUsername.setError(null);
                    }
                }
            }
        });

        mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Like the username field, the password field expands the form on any focus
                // change. The confirm and email fields do not do this, since they are hidden while
                // in state ZERO.
                switchToAllFromZero();

                if (!hasFocus) {
                    RegistrationParameters p = getRegistrationParams(false);
                    boolean isValid = isValidPassword(p.password, false);
                    if (!isValid) {
                        mPassword.setError(getString(R.string.registration_password_bad));
                    } else {
                        mPassword.setError(null);
                    }
                }
            }
        });

        mPasswordConf.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field, and it passes false so that
                // inline errors replace toasts.
                if (!hasFocus) {
                    RegistrationParameters p = getRegistrationParams(false);
                    boolean isMatching = arePasswordsMatching(p.password, p.passwordConf);
                    if (!isMatching) {
                        mPasswordConf.setError(getString(R.string.registration_password_not_match));
                    } else {
                        mPasswordConf.setError(null);
                    }
                }
            }
        });

        mEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    RegistrationParameters p = getRegistrationParams(false);
                    boolean isValid = isValidEmail(p.email);
                    if (!isValid) {
                        mEmail.setError(getString(R.string.registration_invalid_email));
                    } else {
                        mEmail.setError(null);
                    }
                }
            }
        });
    }

    /**
     * Reads the live text of all four fields on every call. With validate true, it runs the full
     * toast-showing check chain and stores the outcome through setValidity. With false, no
     * validity is set here, so focus listeners use only the raw strings.
     */
    final RegistrationParameters getRegistrationParams(boolean validate) {
        String username = mUsername.getText().toString();
        String pass = mPassword.getText().toString();
        String passConf = mPasswordConf.getText().toString();
        String email = mEmail.getText().toString();
        RegistrationParameters retval = new RegistrationParameters(username, pass, passConf, email);
        if (validate) {
            retval.setValidity(areRegistrationParamsValid(retval, true));
        }

        return retval;
    }

    private void setEmailEditTextDoneAction() {
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only send, done and go trigger submission, by simulating a click on the next
                // button. Returning true consumes the action; any other action returns false and
                // keeps the editor's default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    mNextBtn.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IOnRegistrationBtnListener. Otherwise attaching
            // fails with a ClassCastException that names the activity.
            mCallback = (IOnRegistrationBtnListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnRegistrationBtnListener");
        }
    }

    protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean showToasts) {
        // && short-circuits, so checks run in the order user, password, match, email and stop at
        // the first failure. For example, a bad username together with a bad email toasts only the
        // username problem.
        return (isValidUser(params.user, showToasts)
                && isValidPassword(params.password, showToasts)
                && arePasswordsMatching(params.password, params.passwordConf, showToasts)
                && isValidEmail(params.email, showToasts));
    }

    private void showInvalidToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Wraps the one-argument email check and adds an optional toast. The result is the same
     * whether or not the toast is shown.
     */
    private boolean isValidEmail(String email, boolean showToast) {
        boolean retval = true;
        if (!isValidEmail(email)) {
            retval = false;
            if (showToast) {
                showInvalidToast(getString(R.string.registration_invalid_email));
            }
        }

        return (retval);
    }

    /**
     * Check if the mail is matching the standard format
     */
    final boolean isValidEmail(String mail) {
        return EmailValidator.isValidEmail(mail);
    }

    final boolean isValidPassword(String password, boolean showToast) {
        boolean retval = true;

        // The password rule itself lives in VippieUserUtil.isValidPassword, and this method only
        // adds the optional toast.
        if (!VippieUserUtil.isValidPassword(password)) {
            retval = false;
            if (showToast) {
                showInvalidToast(getString(R.string.registration_password_bad));
            }
        }

        return (retval);
    }

    private boolean arePasswordsMatching(String pass, String passConf, boolean showToast) {
        boolean retval = true;

        if (!arePasswordsMatching(pass, passConf)) {
            retval = false;
            if (showToast) {
                showInvalidToast(getString(R.string.registration_password_not_match));
            }
        }

        return (retval);
    }

    final boolean arePasswordsMatching(String pass, String passConf) {
        // String.equals is exact and case-sensitive, so "abc123" and "ABC123" do not match. Both
        // arguments come from getText().toString().
        return pass.equals(passConf);
    }

    /**
     * Check if the username is accepted, optionally showing the reason it was rejected.
     * 
     * @return true if the username passes the check and false otherwise
     */
    private boolean isValidUser(String username, boolean showToasts) {
        // Any id other than "username correct" counts as a rejection. With showToasts, the
        // rejection id is formatted with the app name and shown as the toast text.
        int validityMessageId = isVippieIdValid(username);
        boolean retval = true;
        if (validityMessageId != R.string.set_username_msg_username_correct) {
            retval = false;
            if (showToasts) {
                String formatedString = getValidityStringFormated(validityMessageId);
                showInvalidToast(formatedString);
            }
        }

        return retval;
    }

    /**
     * Static and public, so other code can reuse the same check. The returned id doubles as the
     * explanation message.
     */
    public static int isVippieIdValid(String vippieId) {
        return VippieUserUtil.isVippieIdValidWithExplain(vippieId);
    }

    protected void startRegisterByNumber() {

        startActivity(new Intent(mActivity, unique.packagename.registration.number.RegistrationFragment.class));
        // Finishes the host activity right after starting the new screen.
        mActivity.finish();
    }

    /**
     * Ignores both arguments and only finishes the host activity.
     */
    protected void startLoginByVippie(String username, String password) {
        mActivity.finish();
    }

    @Override
    protected String provideActivatedAccountText() {
        return getString(R.string.registration_logged_in);
    }

    protected void showAccountActivationInProgress(final String login, final String password) {
        // Both dialog buttons lead to startLoginByVippie, which finishes the activity; only the
        // positive path dismisses the dialog explicitly. The window layout is set after show() so
        // the dialog spans the full width with content height.
        RegistrationDialogProvider.getAccountActivationInProgressDialog(mActivity,
                new RegistrationDialogProvider.DialogListener() {

                    @Override
                    public void onPositive(DialogInterface dialog, Object... args) {
                        startLoginByVippie(login, password);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        startLoginByVippie(login, password);
                    }
                }).show().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCountryPicked(int countryIsoCode, String countryName) {
    }

    private void setupNumberBtnVisibility() {
    }

    private void hideNumberComponents() {
    }

    private void setupRegistrationHandler(View view) {
        ISignUpByUsernameStateProvider stateProvider = createStateProvider();
        // The state provider is built first because SignUpByUsernameHandler takes it in its
        // constructor. It then reports every sign-up outcome back through that provider.
        mRegistrationHandler = new SignUpByUsernameHandler(mActivity, stateProvider);
    }

    private ISignUpByUsernameStateProvider createStateProvider() {

        // Most callbacks post a Runnable to mHandler together with a label string naming the
        // callback. The UI work inside each Runnable runs when the handler executes it.
        ISignUpByUsernameStateProvider retval = new ISignUpByUsernameStateProvider() {

            // Shared between the onStart and onEnd runnables. onStart creates and shows the
            // dialog, and onEnd cancels it and clears the reference.
            ProgressDialog mProgress;

            public void onTooManyDevices() {
            }

            public void onStart() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // ProgressDialog.show both builds and displays the dialog, with the
                        // progress title and a logging-in message.
                        mProgress = ProgressDialog.show(mActivity,
                                getText(R.string.profile_progress_title),
                                getText(R.string.registration_loging_in));
                    }
                }, "onStart");
            }

            public void seServerInternalError() {
            }

            public void onWrongUserPass() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, getText(R.string.registration_wrong_user_pass),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onWrongUserPass");
            }

            public void onWrongEmail(String email) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, getText(R.string.registration_incorrect_email),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onWrongEmail");
            }

            public void onWaitingForActivation(final RegistrationParameters pars,
                    RegistrationNumber number) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Uses the submitted username and password from the parameters, which the
                        // activation dialog passes on to startLoginByVippie.
                        showAccountActivationInProgress(pars.user, pars.password);

                    }
                }, "onWaitingForActivation");
            }

            public void onUsedVippieId(final String vippieId) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The used-id message is formatted with the app name.
                        String errString = getString(R.string.registration_used_vippie_id,
                                getString(R.string.app_name));
                        Toast.makeText(mActivity, errString, Toast.LENGTH_LONG).show();
                    }
                }, "onUsedVippieId");

            }

            public void onUsedEmail(String email) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, getText(R.string.registration_used_email),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onUsedEmail");
            }

            public void onUnknownError() {
            }

            public void onNotActivated() {
            }

            public void onEnd() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The null and isShowing checks let onEnd run safely when no dialog was
                        // created or it was already dismissed.
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.cancel();
                        }

                        // Cleared so that a later onEnd without a new onStart finds nothing to
                        // cancel.
                        mProgress = null;
                    }
                }, "onEnd");
            }

            public void onConnectionError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity,
                                getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");
            }

            public void onBadlyDeactivatedAccount() {
            }

            @Override
            public void onAccount(String username, String password, String email, RegistrationNumber number) {

                // Unlike the other reporting callbacks, this one calls showAccountActivated
                // directly rather than posting through mHandler.
                showAccountActivated(username, password, email, number);
            }
        };

        return retval;

    }

    /**
     * Holds the current form layout state plus an open/closed gate. State ALL is 1 and ZERO is 3,
     * and row visibility is applied only when a state is set while the gate is open.
     */
    class RegistrationActivityStateHandler {
        public static final int REGISTRATION_STATE_ALL = 1;

        public static final int REGISTRATION_STATE_ZERO = 3;

        private boolean mWorking;

        private int mRegistrationState;

        public RegistrationActivityStateHandler() {
            mWorking = false;
            mRegistrationState = REGISTRATION_STATE_ZERO;
        }

        public void open() {
            mWorking = true;
        }

        public void close() {
            mWorking = false;
        }

        public int getRegistrationState() {
            return mRegistrationState;
        }

        public void setRegistrationState(int newState) {

            // When closed, the requested state is neither stored nor applied, so
            // getRegistrationState still returns the previous value.
            if (!mWorking) {
                return;
            }

            mRegistrationState = newState;
            // An unknown value is stored but changes no visibility. For example,
            // setRegistrationState(2) leaves the rows as they were and makes getRegistrationState
            // return 2.
            switch (mRegistrationState) {
            // ALL shows every input row, including the country spinner row and the next button,
            // while keeping the terms section and the activation label hidden.
            case REGISTRATION_STATE_ALL:
                mSpinnerRow.setVisibility(View.VISIBLE);
                mUsernameRow.setVisibility(View.VISIBLE);
                mPasswordRow.setVisibility(View.VISIBLE);
                mPasswordConfRow.setVisibility(View.VISIBLE);
                mEmailRow.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.VISIBLE);
                mTermsSection.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                break;

            // ZERO shows only the username and password rows. Without the next button, the form
            // cannot be submitted by click in this state.
            case REGISTRATION_STATE_ZERO:
                mSpinnerRow.setVisibility(View.GONE);
                mUsernameRow.setVisibility(View.VISIBLE);
                mPasswordRow.setVisibility(View.VISIBLE);
                mPasswordConfRow.setVisibility(View.GONE);
                mEmailRow.setVisibility(View.GONE);
                mNextBtn.setVisibility(View.GONE);
                mTermsSection.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                break;

            default:
                break;
            }

        }
    };

    @Override
    public String getName(Context ctx) {
        return null;
    }

    protected String getValidityStringFormated(int validityMessageId) {
        // Every validity message gets the app name as its first two format arguments.
        // String.format ignores arguments the template does not use, so messages with zero, one or
        // two placeholders all work.
        String appName = getString(R.string.app_name);
        String formatedString =
                getString(validityMessageId,
                        appName , appName );
        return formatedString;
    }

    /**
     * Acts only in state ZERO, so the callback fires at most once per successful switch. If the
     * handler is closed, the state stays ZERO while onRegistrationZeroStep(2) is still called, so
     * a later focus change can fire it again.
     */
    final void switchToAllFromZero() {
        if (mRegistrationStateHandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
            mRegistrationStateHandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_ALL);
            mCallback.onRegistrationZeroStep(2);
        }
    }

}
