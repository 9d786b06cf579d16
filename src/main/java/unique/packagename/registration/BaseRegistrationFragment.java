/*
 * Shared base for registration screens, from inflating the subclass layout through to saving an
 * account and opening contact synchronization. onCreateView must run before onViewCreated, because
 * the country adapter built there is what the default selection and every country lookup read. The
 * chosen row is kept in mCurrentPosition, which the spinner listener, setCountryFromIso and the
 * prefix and ISO getters share, and each change is passed to subclasses through onCountryPicked.
 * Country data is parsed from adapter labels carrying the dialing code as "(+cc)" and the ISO code
 * as "[ISO]".
 */
package unique.packagename.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FragmentHandler;
import unique.packagename.util.StringUtils;

/**
 * Base class for registration fragments: terms and privacy links, country spinner
 * and storing the account data once registration finishes.
 */
public abstract class BaseRegistrationFragment extends VippieFragment {

    /* Chooses whether the registration finish message is shown as a modal dialog
     * ("true") or as a toast ("false"). */
    private static final boolean EXIT_WITH_DIALOG = false;
    public static final long VIPPIE_LOGO_HIDE_DELAY = 500;

    protected TextView mTerms;
    protected TextView mPrivacy;

    public Spinner mCountriesSpinner;
    public ProgressDialog mProgress;
    public CountryAdapter mCountriesAdapter;
    public Activity mActivity;

    public LinearLayout mTermsSection;
    public LinearLayout mCountriesSpinnerFrame;
    public FragmentHandler mHandler = new FragmentHandler(this);

    public String mDeviceId;
    /**
     * Index of the chosen row in mCountriesAdapter; 0 is the first row, which is also the fallback
     * when no country matches.
     */
    public int mCurrentPosition = 0;


    public BaseRegistrationFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before the listener and spinner setup below, since those calls
        // dereference the bound fields.
        View ret = setLayout(inflater, container);
        mActivity = getActivity();

        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mActivity);
        setupBasicRegUi(ret);
        setupTermsListener();
        setupPrivacyListener();
        // The adapter is created here so it already exists when onViewCreated picks a default
        // country through it.
        initCountriesSpiner();
        return ret;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps a progress dialog from outliving the visible screen.
        cancelProgressDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The default selection runs before the listener is installed, so the initial country
        // reaches subclasses through the direct onCountryPicked call in setCountryFromIso.
        setupCountriesSpiner();
        setupCountryChooseListener();
    }


    /**
     * Must be implemented to provide layout resource in subclasses
     */
    protected abstract int getLayoutID();

    /**
     * Subclasses may override this; the view is inflated with attachToRoot false because the
     * fragment manager adds it to the container itself.
     */
    protected View setLayout(LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(getLayoutID(), container, false);
        return ret;
    }

    private void setupBasicRegUi(View view) {
        mTerms = (TextView) view.findViewById(R.id.registration_terms);
        mPrivacy = (TextView) view.findViewById(R.id.registration_privacy);
        mTermsSection = (LinearLayout) view.findViewById(R.id.terms);
        mCountriesSpinner = (Spinner) view.findViewById(R.id.registration_country_spiner);
        mCountriesSpinnerFrame = (LinearLayout) view.findViewById(R.id.registration_country_spiner_frame);
    }

    protected void openLegalWebView() {
        // Both legal pages open the same web view activity, differing only in the URI string
        // resource; the page is marked as outside the registered-user scope and zooming is forced.
        String filePath = getString(R.string.dialer_eula);
        Intent i = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, filePath);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }

    protected void openPrivacyPolicyWebView() {
        String filePath = getString(R.string.dialer_privacy);
        Intent i = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, filePath);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }

    protected void setupTermsListener() {
        mTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });
    }

    protected void setupPrivacyListener() {
        mPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPrivacyPolicyWebView();
            }
        });
    }

    public void showExistingAccountDialog(String username, String password, String displayName, RegistrationNumber number) {
        // Existing and newly activated accounts take the same finish path; only the message
        // differs.
        showRegFinish(username, password, displayName, provideExistingAccountText(), number);
    }


    /**
     * Can be overridden to provide the message for existing accounts
     */
    public String provideExistingAccountText() {
        String accExists = getText(R.string.registration_existing_account).toString();
        return accExists;
    }

    public void showAccountActivated(String username, String password, String displayName, RegistrationNumber number) {
        showRegFinish(username, password, displayName,
                provideActivatedAccountText(), number);
    }

    /**
     * Dialog type modal or toast style is decided by field {@link #EXIT_WITH_DIALOG}
     */
    private void showRegFinish(final String username, final String password, final String displayName,
                               String activatedAccountText, final RegistrationNumber number) {

        // With EXIT_WITH_DIALOG false the toast branch runs and the account data is saved at once;
        // the dialog branch saves only when the positive button is pressed.
        if (EXIT_WITH_DIALOG) {
            showRegFinishDialog(username, password, displayName, activatedAccountText, number);
        } else {
            showRegFinishToast(username, password, displayName, activatedAccountText, number);
        }
    }

    private void showRegFinishDialog(final String username, final String password, final String displayName,
                                     String activatedAccountText, final RegistrationNumber number) {
        // The dialog window is stretched to the parent's width after show().
        RegistrationDialogProvider.getAccountActivatedDialog(mActivity, activatedAccountText,
                new RegistrationDialogProvider.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface toCancel, Object... args) {
                        toCancel.dismiss();
                        // Dismissing first keeps the dialog from staying attached to the activity
                        // that setUserDataAndGo finishes.
                        onExistingAccount(username, password, displayName, number);
                    }

                    @Override
                    public void onNegative(DialogInterface toCancel) {
                        // not used
                    }
                }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRegFinishToast(String username, String password, String displayName,
                                    String activatedAccountText, RegistrationNumber number) {
        Toast.makeText(mActivity, activatedAccountText, Toast.LENGTH_LONG).show();
        // The toast stays visible after this activity finishes, so the message survives the screen
        // change below.
        onExistingAccount(username, password, displayName, number);
    }

    /**
     * Can be overridden to provide messages for activated accounts
     */
    protected String provideActivatedAccountText() {
        String success = getText(R.string.registration_activated_account).toString();
        return success;
    }

    /**
     * Final, so subclasses change the saving step by overriding setUserDataAndGo instead.
     */
    final void onExistingAccount(String username, String password, String displayName, RegistrationNumber number) {
        setUserDataAndGo(username, password, displayName, number);
    }

    protected void setUserDataAndGo(String username, String password, String displayName, RegistrationNumber number) {
        Log.d("BaseRegistrationFragment: saving userData to prefs");
        // The display name falls back to the prepared number and, if that is empty too, to the
        // username below; a null name with an empty prepared number stores the username.
        if (StringUtils.isNullOrEmpty(displayName)) {
            displayName = number.preparedNumber;
        }
        // All settings go through one editor and are persisted together by the single commit
        // below.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(username);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(number.countryCode);
        editor.get("settings_key_country_iso").setValue(number.countryIso);
        editor.get("settings_key_registration_username").setValue(number.preparedNumber);

        if (TextUtils.isEmpty(displayName)) {
            editor.get("settings_key_display_name").setValue(username);
        } else {
            editor.get("settings_key_display_name").setValue(displayName);
        }
        editor.commit();

        MyProfileProvider.getProfile().edit().setLogin(username).commit();

        // Registers a system account for the user with the saved credentials.
        Authenticator.registerAppAccount(mActivity, username, password, password);

        // CLEAR_TOP plus finishAffinity removes the registration activities from the back stack,
        // so Back from the synchronization options does not return here.
        Intent i = new Intent(mActivity, SynchronizationOptionsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        ActivityCompat.finishAffinity(mActivity);
    }

    public void initCountriesSpiner() {
        mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }

    public void setupCountriesSpiner() {
        // Only an unset position (0 or less) is replaced by the SIM country, so a choice made
        // earlier on this fragment instance survives view recreation.
        if (mCurrentPosition <= 0) {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimCountryIso gives an empty string when no SIM country is available, which
            // findCountryPosByIso maps to row 0.
            String countryIso = tm.getSimCountryIso();
            Log.d("Recieved countryIso: " + countryIso);
            setCountryFromIso(countryIso, false);
        }
    }

    /**
     * The field is updated before the callback so getChosenCountryPrefix reads the new row; for
     * ISO "pl" the row containing "[PL]" is selected and its dialing code is reported.
     */
    public void setCountryFromIso(String countryIso, boolean animate) {
        int countryPos = findCountryPosByIso(countryIso);
        mCurrentPosition = countryPos;
        mCountriesSpinner.setSelection(countryPos, animate);
        onCountryPicked(mCurrentPosition, getChosenCountryPrefix());
    }

    protected void setupCountryChooseListener() {
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mCurrentPosition = pos;
                onCountryPicked(pos, getChosenCountryPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the position falls back to the first row, but
                // onCountryPicked is not called.
                mCurrentPosition = 0;
            }
        });
    }

    /**
     * Receives the spinner position and the dialing code without "+", as parsed by
     * getChosenCountryPrefix.
     */
    protected abstract void onCountryPicked(int pos, String countryCode);


    public PhoneNumberUtil.Country checkNumberCountry(String phoneString) {
        // The selected spinner item, cast to String, is handed to the lookup as its default.
        String selectedCountryIsoCode = (String) mCountriesSpinner.getSelectedItem();
        PhoneNumberUtil libPhone = new PhoneNumberUtil(mActivity);
        PhoneNumberUtil.Country result = libPhone.getCountryForNumberWithDefault(phoneString, selectedCountryIsoCode);
        Log.d(String.format("BaseRegistrationFragment: checkNumberCountry for number: %s "
                + "result: %s", phoneString, result));
        return result;
    }

    public String getChosenCountryPrefix() {
        // Parses the current row's label: for "Name (+48) [PL]", cOfs points just past "(+" and
        // the substring ends at the next ")", giving "48". The label must contain both markers, or
        // substring throws.
        String selectedText = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int cOfs = selectedText.indexOf("(+") + 2;
        String clearPrefix = selectedText.substring(cOfs, selectedText.indexOf(")", cOfs));
        return clearPrefix;
    }

    public String getChosenCountryIso() {
        // Same parsing with square brackets; the example label above yields "PL".
        String selectedText = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int cOfs = selectedText.indexOf("[") + 1;
        String clearIso = selectedText.substring(cOfs, selectedText.indexOf("]", cOfs));
        return clearIso;
    }

    public int findCountryPosByIso(String countryIso) {
        // countryIso must be non-null. Matching uses the "[ISO]" token in upper case, so "pl"
        // finds "[PL]"; an empty code or no match gives 0, the first row.
        if (!countryIso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                String countryName = mCountriesAdapter.getItem(i).toString();
                if (countryName.contains("[" + countryIso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0;
    }

    protected int findCountryPosByCc(String cc) {
        // Matches the whole "(+cc)" token, so "4" does not match "(+48)"; the first match wins,
        // and 0 is returned if none does.
        if (!cc.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                String countryName = mCountriesAdapter.getItem(i).toString();
                if (countryName.contains("(+" + cc + ")")) {
                    return i;
                }
            }
        }
        return 0;
    }

    public String getPhoneNumberWithoutCc() {
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        String countryIso = tm.getSimCountryIso();
        // cc is empty when no row matches the SIM country; startsWith("") is then true, but
        // replaceFirst with an empty pattern removes nothing.
        String cc = findCountryCcByIso(countryIso);

        Log.e("Obtained phone number is: " + number);
        // Example: "+48123456789" with SIM "pl" and cc "48" becomes "48123456789", then
        // "123456789"; replaceFirst takes a regex, which for a digit-only code acts as the literal
        // prefix. A null number or empty SIM country yields "".
        if (number != null && !"".equals(countryIso)) {
            number = number.replace("+", "");
            if (number.startsWith(cc)) {
                number = number.replaceFirst(cc, "");
            }
            Log.d("RegistrationActivity setting number as: " + number);
        } else {
            number = "";
        }
        return number;
    }

    protected String findCountryCcByIso(String countryIso) {
        // Same lookup rule as findCountryPosByIso, but returns the row's dialing code, or "" when
        // nothing matches.
        if (!countryIso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                String countryName = mCountriesAdapter.getItem(i).toString();
                if (countryName.contains("[" + countryIso.toUpperCase() + "]")) {
                    return extractCountryCode(mCountriesAdapter.getItem(i).toString());
                }
            }
        }
        return "";
    }

    protected String extractCountryCode(String item) {
        String result = "";
        try {
            // If "(+" is missing, start becomes 1; end is the first ")" anywhere in the label, and
            // the end > start check leaves "" when the markers are out of order.
            int start = item.indexOf("(+") + 2;
            int end = item.indexOf(")");
            if (start >= 0 && end > start) {
                result = item.substring(start, end);
            }
        } catch (Exception e) {
            Log.e("Error getting country code from iso", e);
            result = "";
        }
        return result;
    }

    protected void sendMailToSupport() {
        sendMailToSupport(mActivity);
    }

    public static void sendMailToSupport(Context context) {
        // Builds a mailto URI to the support address with an empty encoded subject and body.
        TellFriendUtils.sendEmail(context, "mailto:"
                + context.getString(R.string.support_email)
                + "?subject=" + Uri.encode("")
                .toString()
                + "&body=" + Uri.encode(""));
    }

	/*-------------------------- Fragment override ------------------------------*/

    @Override
    public void onDetach() {
        Log.d("BaseRegistrationFragment, detaching fragment " + getActivity().getClass().getName());
        super.onDetach();
    }

    public void cancelProgressDialog() {
        // Nulling the field makes repeated calls, from onPause or from subclasses, a no-op.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public void hideKeyboard() {
        try {
            // If the fragment is detached, getActivity() returns null; the resulting exception is
            // caught and logged, and the keyboard stays as it is.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm && null != getActivity().getCurrentFocus())
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("Problem hiding keyboard, will not hide", ex);
        }
    }


}
