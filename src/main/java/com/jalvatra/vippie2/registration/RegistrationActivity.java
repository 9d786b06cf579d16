/*
 * Drives the phone-number registration screen. onCreate works out a device id and builds a
 * RegistrationController with a callback. It then wires every view to a separate listener object
 * and pre-selects the country, using the saved code or else the network ISO. It pre-fills the
 * number, using the saved number or else the SIM line number without its country code, and puts
 * the stepper on step 1. The static helpers take the activity as a parameter, so those listeners
 * can show dialogs, save settings and start threads through them. onResume and onPause pair up to
 * register and unregister the activation-code receiver, and onPause also halts the stepper and the
 * controller.
 */
package com.jalvatra.vippie2.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.AppLogger;
import com.jalvatra.vippie2.Main;
import com.jalvatra.vippie2.R;
import com.jalvatra.vippie2.VippieActivity;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.jalvatra.vippie2.activation.ActivationCodeReader;
import com.jalvatra.vippie2.dialer.SimpleWebView;
import com.jalvatra.vippie2.settings.SettingsEditor;
import unique.packagename.widget.DefocusableEditText;

public class RegistrationActivity extends VippieActivity {

    ImageButton registerButton;
    ImageButton sendCodeButton;
    ImageButton editNumberButton;
    DefocusableEditText phoneNumberInput;
    DefocusableEditText verificationCodeInput;
    TextView codeSentText;
    TextView neverGetText;
    TextView countdownText;
    LinearLayout verificationCodeSection;
    LinearLayout termsSection;
    LinearLayout errorSection;
    /**
     * Holds the TelephonyManager device id, or Build.SERIAL (API 9 and later) or Build.ID when
     * that is null; it is given to the controller and to each NumberRequestThread.
     */
    String deviceId;
    ImageView logoImage;
    Context context;
    RegistrationController registrar;
    private CountryAdapter countryAdapter;
    private Spinner countrySpinner;
    private Button termsButton;
    private Button privacyButton;
    private CountdownThread countdownThread;
    private ActivationCodeReceiver activationReceiver;
    private LinearLayout viaLoginSection;
    
    /**
     * Adapter position of the chosen country. getCountryCode reads the item at this index, so it
     * must stay within the adapter's range; onCreate sets it from saved or network data,
     * defaulting to 0.
     */
    int countryIndex = 0;
    /**
     * Created with the activity during field initialization, before onCreate has found any views;
     * onCreate calls refresh only after all views are assigned.
     */
    RegistrationStepper registrationStepper = new RegistrationStepper(RegistrationActivity.this);
    private ActivationCodeReader activationCodeReader = new ActivationCodeReader(this);
    /**
     * Set to true only by markFeedbackSent.
     */
    boolean feedbackSent = false;

    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is caught and
     * logged, so this helper never throws to its caller.
     */
    static void hideKeyboard(RegistrationActivity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) {
            AppLogger.error("Problem hiding keyboard, will not hide", ex);
        }
    }

    /**
     * Does nothing once the activity is finishing, because showing a dialog on a finishing
     * activity can fail; the OK listener carries the credentials and number it needs to act on.
     */
    static void showExistingAccountDialog(RegistrationActivity activity, String userName, String password, String countryCode, String number) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getText(R.string.registration_existing_account).toString();
            builder.setTitle(R.string.app_name).setMessage(message)
                    .setPositiveButton(R.string.button_ok, new ExistingAccountOkListener(activity, userName, password, countryCode, number));
            builder.create().show();
        }
    }

    static void setLogoVisible(RegistrationActivity activity, boolean visible) {
        if (visible) {
            activity.logoImage.setVisibility(View.VISIBLE);
        } else {
            activity.logoImage.setVisibility(View.GONE);
        }
    }

    /**
     * Same guard and structure as the existing-account dialog, with the activated-account message
     * and listener.
     */
    static void showActivatedAccountDialog(RegistrationActivity activity, String userName, String password, String countryCode, String number) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getText(R.string.registration_activated_account).toString();
            builder.setTitle(R.string.app_name).setMessage(message)
                    .setPositiveButton(R.string.button_ok, new ActivatedAccountOkListener(activity, userName, password, countryCode, number));
            builder.create().show();
        }
    }

    /**
     * Example: with country code "48" and national number "600123456", the message reads
     * "<send-sms text> +48600123456 <is-this-correct text>", with no space between code and
     * number; OK passes both parts on separately.
     */
    static void showSmsConfirmationDialog(RegistrationActivity activity) {
        if (!activity.isFinishing()) {
            String nationalNumber = activity.getNationalNumber();
            String countryCode = activity.getCountryCode();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = String.format("%s +%s %s", activity.getText(R.string.registration_we_will_send_you_an_sms),
                    countryCode + nationalNumber, activity.getText(R.string.registration_is_this_number_correct));
            builder.setTitle(R.string.app_name).setMessage(message)
                    .setPositiveButton(R.string.button_ok, new SmsConfirmOkListener(activity, nationalNumber, countryCode))
                    .setNegativeButton(R.string.button_no, new SmsConfirmNoListener(activity));
            builder.create().show();
        }
    }

    /**
     * Settings are committed before Main is started, so Main sees the registered flag and the
     * cleared first-run flag. The display name is the code and number joined without a plus, e.g.
     * "48" and "600123456" give "48600123456". The registration activity then finishes.
     */
    static void saveAccountAndStart(RegistrationActivity activity, String userName, String password, String countryCode, String number) {
        SettingsEditor editor = VippieApplication.getSettings().edit();
        editor.get("settings_key_user_name").setString(userName);
        editor.get("settings_key_password").setString(password);
        editor.get("settings_key_first_run").setBoolean(false);
        editor.get("settings_key_registered").setBoolean(true);
        editor.get("settings_key_country_code").setString(countryCode);
        editor.get("settings_key_display_name").setString(countryCode + number);
        editor.commit();
        activity.startActivity(new Intent(activity, Main.class));
        activity.finish();
    }

    /**
     * Opens the EULA address from the dialer_eula string resource in SimpleWebView with its
     * default options.
     */
    static void showTerms(RegistrationActivity activity) {
        String url = activity.getString(R.string.dialer_eula);
        Intent intent = new Intent(activity, SimpleWebView.class);
        SimpleWebView.setUrl(intent, url);
        SimpleWebView.applyDefaults(intent);
        activity.startActivity(intent);
    }

    /**
     * Same as showTerms but uses the dialer_privacy string resource.
     */
    static void showPrivacyPolicy(RegistrationActivity activity) {
        String url = activity.getString(R.string.dialer_privacy);
        Intent intent = new Intent(activity, SimpleWebView.class);
        SimpleWebView.setUrl(intent, url);
        SimpleWebView.applyDefaults(intent);
        activity.startActivity(intent);
    }

    static void showFeedbackDialog(RegistrationActivity activity) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name).setMessage(activity.getText(R.string.registration_feedback_sending))
                    .setPositiveButton(R.string.button_ok, new FeedbackOkListener(activity))
                    .setNegativeButton(R.string.button_cancel, new FeedbackCancelListener(activity));
            builder.create().show();
        }
    }

    /**
     * Always returns true.
     */
    static boolean markFeedbackSent(RegistrationActivity activity) {
        activity.feedbackSent = true;
        return true;
    }

    /**
     * Country code, number, device id and controller are all read on the calling thread before the
     * worker starts, so the thread never touches the views. It receives the full number with no
     * plus, e.g. "48600123456".
     */
    static void startNumberRequest(RegistrationActivity activity) {
        String nationalNumber = activity.getNationalNumber();
        String countryCode = activity.getCountryCode();
        String deviceId = activity.deviceId;
        RegistrationController controller = activity.registrar;
        String fullNumber = countryCode + nationalNumber;
        new NumberRequestThread(controller, fullNumber, deviceId).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // Pans the window instead of resizing it, and keeps the soft keyboard hidden when the
        // screen opens.
        this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.registration_activity_step1_new);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            // Build.SERIAL exists only from API level 9, so older devices fall back to Build.ID.
            if (Build.VERSION.SDK_INT >= 9) {
                deviceId = Build.SERIAL;
            } else {
                deviceId = Build.ID;
            }
        }

        AppLogger.info("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: "
                + deviceId);

        RegistrationCallback registrationCallback = new RegistrationCallback(this);

        // The controller needs the device id before any request is made, hence the setter right
        // after construction.
        registrar = new RegistrationController(this, registrationCallback);
        registrar.setDeviceId(deviceId);

        logoImage = (ImageView) findViewById(R.id.registration_vippie_logo);
        phoneNumberInput = (DefocusableEditText) findViewById(R.id.registration_phone_number_value);
        verificationCodeInput = (DefocusableEditText) findViewById(R.id.verification_code_value);
        registerButton = (ImageButton) findViewById(R.id.registration_register_button);
        sendCodeButton = (ImageButton) findViewById(R.id.registration_send_code_button);
        editNumberButton = (ImageButton) findViewById(R.id.registration_edit_number);
        termsButton = (Button) findViewById(R.id.registration_terms);
        privacyButton = (Button) findViewById(R.id.registration_privacy);
        countrySpinner = (Spinner) findViewById(R.id.registration_country_spiner);
        verificationCodeSection = (LinearLayout) findViewById(R.id.verification_code_section);
        termsSection = (LinearLayout) findViewById(R.id.registration_terms_section);
        errorSection = (LinearLayout) findViewById(R.id.registration_error);
        codeSentText = (TextView) findViewById(R.id.registration_code_sent);
        neverGetText = (TextView) findViewById(R.id.registration_never_get);
        countdownText = (TextView) findViewById(R.id.registration_countdown);
        viaLoginSection = (LinearLayout) findViewById(R.id.registration_via_login_section);
        viaLoginSection.setVisibility(View.GONE);

        phoneNumberInput.setOnFocusChangeListener(new PhoneFocusListener(this));
        verificationCodeInput.setOnFocusChangeListener(new CodeFocusListener(this));

        // The adapter must be attached before the country lookups below, which scan its items.
        countryAdapter = new CountryAdapter(this);
        countrySpinner.setAdapter(countryAdapter);

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String possibleCode = VippieApplication.getSettings().getSavedCountryCode();
        AppLogger.info("Recieved countryCode: " + possibleCode);
        // A saved country code takes priority; only when it is empty is the network ISO used.
        // Either lookup returns index 0 when nothing matches.
        if (!"".equals(possibleCode)) {
            countryIndex = findCountryIndexByCode(possibleCode);
        } else {
            String countryCode = telMgr.getNetworkCountryIso();
            AppLogger.info("Recieved countryIso: " + countryCode);
            countryIndex = findCountryIndexByIso(countryCode);
        }
        countrySpinner.setSelection(countryIndex);

        String loggedOutNumber = VippieApplication.getSettings().getSavedPhoneNumber();
        if ("".equals(loggedOutNumber)) {
            // fall back to the number stored on the SIM card
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String localPhoneNumber = tMgr.getLine1Number();
            final String countryIso = tMgr.getSimCountryIso();
            // Gives "" when the SIM ISO matches no adapter item; every string starts with "", and
            // removing "" changes nothing, so the number is then kept whole.
            final String countryCode = getCountryCodeByIso(countryIso);

            AppLogger.debug("Obtained phone number is: " + localPhoneNumber);

            // Example: line number "+48600123456" with SIM ISO "pl" mapping to "48" loses the plus
            // and then the leading "48", leaving "600123456". A null line number or an empty ISO
            // leaves the field blank.
            if (localPhoneNumber != null && !"".equals(countryIso)) {
                String localPhoneNumberWithoutPlus = localPhoneNumber.replace("+", "");
                if (localPhoneNumberWithoutPlus.startsWith(countryCode)) {
                    localPhoneNumberWithoutPlus = localPhoneNumberWithoutPlus.replaceFirst(countryCode, "");
                }
                loggedOutNumber = localPhoneNumberWithoutPlus;
                AppLogger.info("RegistrationActivity setting number as: " + loggedOutNumber);
            } else {
                loggedOutNumber = "";
            }

        }
        phoneNumberInput.setText(loggedOutNumber);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        termsButton.setOnClickListener(new TermsClickListener(this));
        privacyButton.setOnClickListener(new PrivacyClickListener(this));
        registerButton.setOnClickListener(new RegisterClickListener(this));
        sendCodeButton.setOnClickListener(new SendCodeClickListener(this));
        neverGetText.setOnClickListener(new NeverGetClickListener(this));

        // The stepper is refreshed against the now-populated views before being put on step 1.
        registrationStepper.refresh();
        registrationStepper.goToStep(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registrationStepper.refresh();

        // The check uses the raw text of the number field, not the normalized national number.
        if (registrar.isAwaitingActivation(this.getPhoneNumber())) {
            String activationCodeFromSms = activationCodeReader.readCode();
            if (activationCodeFromSms != null) {
                // all conditions are satisfied so we write activation code to appropriate section
                verificationCodeInput.setText(activationCodeFromSms);
                Toast.makeText(this, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
            }
        }

        try {
            // Registered on every resume and unregistered on every pause, so the receiver only
            // gets activation codes while the screen is in the foreground.
            IntentFilter filter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTION_ACTIVATION_CODE);
            activationReceiver = new ActivationCodeReceiver(this);
            this.registerReceiver(activationReceiver, filter);
        } catch (Exception ex) {
            AppLogger.warn("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Throws if registration in onResume had failed; the exception is caught and logged so
            // pausing always goes on to stop the stepper and controller.
            this.unregisterReceiver(activationReceiver);
            activationReceiver = null;
        } catch (Exception ex) {
            AppLogger.warn("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
        // Both are halted on every pause; onResume refreshes the stepper but does not restart the
        // controller.
        registrationStepper.stop();
        registrar.cancel();
    }

    private String getPhoneNumber() {
        return phoneNumberInput.getText().toString();

    }

    /**
     * Takes the text between "(+" and the next ")" of the selected adapter item, e.g. "Poland [PL]
     * (+48)" gives "48".
     */
    final String getCountryCode() {
        String item = this.countryAdapter.getItem(countryIndex).toString();
        int i = item.indexOf("(+") + 2;
        int j = item.indexOf(")", i);
        return item.substring(i, j);
    }

    /**
     * Example with country code "48": "0048 600 123 456" becomes "0048600123456" once non-digits
     * are removed. The "00" branch drops two digits and the code prefix is then removed, leaving
     * "600123456". "0600123456" takes the "0" branch, becomes "48600123456" and ends the same way.
     * The "00" and "011" prefixes are tested before the bare "0".
     */
    final String getNationalNumber() {
        String countryCode = getCountryCode();

        String number = getPhoneNumber().replaceAll("\\D", "");

        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("011")) {
            number = number.substring(3);
        } else if (number.startsWith("0")) {
            number = getCountryCode() + number.substring(1);
        }

        // A leading code is stripped for every country except code "7", so for that code a number
        // starting with 7 is returned unchanged.
        if (number.startsWith(countryCode) && !countryCode.equals("7")) {
            number = number.replaceFirst(countryCode, "");
        }

        return number;
    }

    /**
     * Matches the first item containing the upper-cased ISO in brackets, e.g. "pl" looks for
     * "[PL]". An empty ISO or no match gives index 0, the first country.
     */
    private int findCountryIndexByIso(String countryIso) {
        if (!countryIso.equals("")) {
            for (int k = 0; k < countryAdapter.getCount(); k++) {
                if (countryAdapter.getItem(k).toString().contains("[" + countryIso.toUpperCase() + "]")) {
                    return k;
                }
            }
        }
        return 0;
    }

    /**
     * The closing parenthesis is part of the search, so "1" matches "(+1)" but not "(+1264)". An
     * empty code or no match gives index 0.
     */
    private int findCountryIndexByCode(String countryCode) {
        if (!countryCode.equals("")) {
            for (int k = 0; k < countryAdapter.getCount(); k++) {
                if (countryAdapter.getItem(k).toString().contains("(+" + countryCode + ")")) {
                    return k;
                }
            }
        }
        return 0;
    }

    /**
     * Uses the same "[ISO]" match as findCountryIndexByIso but returns the parsed dialling code,
     * or "" when the ISO is empty or unmatched.
     */
    private String getCountryCodeByIso(String countryIso) {

        if (!countryIso.equals("")) {
            for (int k = 0; k < countryAdapter.getCount(); k++) {
                if (countryAdapter.getItem(k).toString().contains("[" + countryIso.toUpperCase() + "]")) {
                    return parseCountryCode(countryAdapter.getItem(k).toString());
                }
            }
        }
        return "";
    }

    /**
     * Example: "Poland [PL] (+48)" gives start after "(+" and end at the first ")", so "48". When
     * the end does not come after the start, the result is "", and any exception is logged and
     * also yields "".
     */
    private static String parseCountryCode(String countryNameWithCode) {
        String ret = "";
        try {
            int startIndex = countryNameWithCode.indexOf("(+") + "(+".length();
            int endIndex = countryNameWithCode.indexOf(")");

            if (startIndex >= 0 && endIndex > startIndex) {
                ret = countryNameWithCode.substring(startIndex, endIndex);
            }
        } catch (Exception ex) {
            AppLogger.error("Error getting country code from iso", ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Guarded by isFinishing like the other dialogs; OK and Cancel are handled by separate
     * listener objects.
     */
    protected final void showCallMeDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name).setMessage(getText(R.string.registration_we_will_call_you))
                    .setPositiveButton(R.string.button_ok, new CallMeOkListener(this))
                    .setNegativeButton(R.string.button_cancel, new CallMeCancelListener(this));
            builder.create().show();
        }
    }

    /**
     * Each call starts a new CountdownThread and keeps only the latest one, for stopCountdown to
     * finish.
     */
    protected final void startCountdown() {
        countdownThread = new CountdownThread(RegistrationActivity.this);
        countdownThread.start();

    }

    /**
     * The null check covers a countdown that was never started, and any exception from finish is
     * logged instead of thrown.
     */
    protected final void stopCountdown() {
        if (countdownThread != null) {
            try {
                countdownThread.finish();
            } catch (Exception ex) {
                AppLogger.warn("RegistrationActivityStepTwo error finish counter: " + ex);
            }
        }
    }
}
