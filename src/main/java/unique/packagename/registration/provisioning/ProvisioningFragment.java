/*
 * Screen where the user enters a provisioning code to obtain an account. A non-empty code, with
 * network available, starts an HttpRequestAsyncTask running ProvisioningAction. An OK result
 * registers the app account with the returned login, password and the code, then fetches the
 * profile, stores country, number and display name, and opens contact synchronization while
 * finishing affinity-related activities. The code can also arrive by SMS. On creation the inbox is
 * read and any code found is submitted at once. While the fragment is resumed, a receiver fills
 * the field from incoming messages without submitting. The receiver is registered in onResume and
 * removed in onPause, and a pending request is cancelled in onDestroy.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.Utils;

public class ProvisioningFragment extends VippieFragment {

    private static final String TAG = "ProvisioningFragment";

    /**
     * Login kept for the display name set in
     * {@link ProvisioningFragment#processMyProfileData(String[])}
     */
    String mLogin;

    /**
     * Non-null only between onResume and onPause. The null checks in both methods keep
     * registration and removal paired.
     */
    private ActivationCodeFromSmsBroadcastReceiver mActivationSMSReceiver;
    private IOnLoginBtnListener mCallback;
    /**
     * Kept so onDestroy can cancel the latest request.
     */
    private HttpRequestAsyncTask mProvisioningAsyncTask;

    /**
     * GUI FIELDS
     */
    LinearLayout mLoginBtn;
    EditText mProvisioningTxt;

    public static ProvisioningFragment newInstance() {
        return new ProvisioningFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.registration_provisioning_fragment, null);
        // The cast is guarded, so a host without the listener leaves mCallback null, which
        // onHiddenChanged checks.
        if (getActivity() instanceof IOnLoginBtnListener) {
            mCallback = (IOnLoginBtnListener) getActivity();
        }

        mProvisioningTxt = (EditText) root.findViewById(R.id.provisioning);
        mProvisioningTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's next action submits by clicking the login button, the same path
                // as a tap. mLoginBtn is assigned below, before any editor action can fire.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mLoginBtn.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        mLoginBtn = (LinearLayout) root.findViewById(R.id.registration_vippie_pass_button);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptProvisioning();
            }
        });

        root.findViewById(R.id.button_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a SingleActivityLogin host can switch to the email login. On any other host
                // the tap does nothing.
                if (getActivity() instanceof SingleActivityLogin) {
                    ((SingleActivityLogin) getActivity()).showLoginFragment();
                }
            }
        });
        // Runs after both views are bound, because a code found here is written to the field and
        // submitted right away.
        readActivationCodeFromInbox();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerActivationCodeReceiver();
    }

    public void resetToStartView() {
        // Hides the login button. The AUTH_FAIL and 404 branches of a request show it again.
        mLoginBtn.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterActivationCodeReceiver();
    }

    final void attemptProvisioning() {
        final String provisioningPin = mProvisioningTxt.getText().toString();

        // An empty field sets an error and sends nothing. A code made only of spaces is not empty
        // and is sent.
        if ("".equals(provisioningPin)) {
            mProvisioningTxt.setError(getString(R.string.registration_provisioning_miss));
        } else {
            mProvisioningTxt.setError(null);
            hideKeyboard();
            if (Utils.isNetworkAvailable(getActivity())) {
                // Each attempt creates a new task and overwrites this field, so onDestroy cancels
                // only the most recent one.
                mProvisioningAsyncTask = new HttpRequestAsyncTask(true, getActivity()) {

                    @Override
                    public void onResponseResult(HttpActionResponse response) {

                        // AUTH_FAIL, which ProvisioningAction returns for an unparsable response,
                        // and a 404 both show the provisioning error and bring back the login
                        // button. Any other non-OK outcome shows a connection failure.
                        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                            ProvisioningFragment.this.processMyProfileData(response.getResults());
                        } else if (HttpActionResponse.Status.AUTH_FAIL.equals(response.getStatus())) {
                            mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
                            mLoginBtn.setVisibility(View.VISIBLE);
                        } else if (response.getStatusCode() == 404) {
                            mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
                            mLoginBtn.setVisibility(View.VISIBLE);
                        } else {
                            mProvisioningTxt.setError(getString(R.string.http_connection_failed));
                        }
                    }
                };
                mProvisioningAsyncTask.execute(new IHttpAction[] { new ProvisioningAction(provisioningPin) });
            } else {
                mProvisioningTxt.setError(getString(R.string.internet_not_available));
            }
        }
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.registration_provisioning);
    }

    /**
     * Retrieves my profile and continue registration
     */
    final void processMyProfileData(String[] results) {
        // Results come from ProvisioningAction as login then password. The login is kept for the
        // display-name fallback below.
        mLogin = results[0];
        // The code still in the field is passed along with the login and password.
        Authenticator.registerAppAccount(getActivity(), results[0], results[1], mProvisioningTxt.getText().toString());
        // onProfileError does nothing, so a failed fetch leaves the user on this screen with no
        // message.
        MyProfileProvider.fetchProfileIfNeeded(getActivity(), new MyProfileProvider.OnProfileListener() {

            @Override
            public void onProfileError() {

            }

            @Override
            public void onProfileDownloaded(IMyProfile profile) {
                SettingsEditor editor = VippieApplication.getSettings().getEditor();
                editor.get("settings_key_country_code").setValue(profile.getPrefixNr());
                editor.get("settings_key_country_iso").setValue(profile.getCountryIso());

                editor.get("settings_key_registration_username").setValue(profile.getPhone());
                // With an empty or null phone, the display name falls back to the login, while the
                // registration username is still set to that phone value.
                if (TextUtils.isEmpty(profile.getPhone())) {
                    editor.get("settings_key_display_name").setValue(mLogin);
                } else {
                    editor.get("settings_key_display_name").setValue(profile.getPhone());
                }
                // Committed before the next activity starts and this one is finished.
                editor.commit();

                Intent synchronization = new Intent(getActivity(), SynchronizationOptionsActivity.class);
                synchronization.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(synchronization);
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity, after the synchronization screen has been requested.
                ActivityCompat.finishAffinity(getActivity());
            }
        }, true);
    }

    /**
     * Reads first SMS from Inbox.
     */
    private void readActivationCodeFromInbox() {
        // read first message from Inbox
        final String activationCode = (new ActivationCodeFromSms()).readActivationCodeFromInbox(getActivity());
        // A null result means no code was found, and nothing is filled in or sent.
        if (activationCode != null) {
            mProvisioningTxt.setText(activationCode);

            // Submits immediately, so a code found in the inbox starts a request without a tap.
            attemptProvisioning();

            Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained),
                           Toast.LENGTH_SHORT).show();
        }
    }


    private void registerActivationCodeReceiver() {
        if (mActivationSMSReceiver == null) {
            mActivationSMSReceiver = new ActivationCodeFromSmsBroadcastReceiver() {

                @Override
                protected String onIncomingSms(Context c, SmsMessage[] smsMessage) {
                    final String ac = super.onIncomingSms(c, smsMessage);
                    // Unlike the inbox path, an incoming code only fills the field, and the user
                    // still has to submit it.
                    if (!TextUtils.isEmpty(ac)) {
                        mProvisioningTxt.setText(ac);

                        Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_received),
                                       Toast.LENGTH_SHORT).show();
                    }
                    // The code from the base receiver is returned unchanged.
                    return ac;
                }
            };

            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(4);
            getActivity().registerReceiver(mActivationSMSReceiver, filter);
        }
    }

    private void unRegisterActivationCodeReceiver() {
        if (mActivationSMSReceiver != null) {
            // Cleared after unregistering, so the next onResume creates and registers a fresh
            // receiver.
            getActivity().unregisterReceiver(mActivationSMSReceiver);
            mActivationSMSReceiver = null;
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Nothing is hidden when no view has focus. Any exception is logged, and the request
            // still proceeds.
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Problem hiding keyboard, will not hide", ex);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reports the PROVISIONING type to the host each time the fragment becomes visible again.
        if (!hidden && mCallback != null) {
            mCallback.onHiddenChanged(IOnLoginBtnListener.Type.PROVISIONING);
        }
    }

    @Override
    public void onDestroy() {
        if (mProvisioningAsyncTask != null) {
            // Cancels the latest request, with interruption allowed, before the fragment is torn
            // down.
            mProvisioningAsyncTask.cancel(true);
        }
        super.onDestroy();
    }
}
