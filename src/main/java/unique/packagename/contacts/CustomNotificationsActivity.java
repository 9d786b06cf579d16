/*
 * Edits custom notification settings (tones, light, vibration, popup and an on/off switch) on a
 * preference screen, keeping the screen's shared preferences and a fetched Policy in step.
 * onCreate inflates the screen, finds its preferences, fetches the Policy named by the intent's
 * fetch values and copies its values into the preferences and widgets. While the activity is
 * started, shared preference changes are routed by key to handle methods, which refresh the
 * summary and copy the new value back into the Policy. The Policy is saved only when the activity
 * finishes.
 */
package unique.packagename.contacts;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.jalvatra.vippie2.R;

import unique.packagename.settings.preference.VippiePreferenceActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.Policy.FetchValues;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class CustomNotificationsActivity extends VippiePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Read from the launching intent by handleExtraPolicyFV and passed to PoliciesRepository in
     * setupPolicy, so it must be set before setupPolicy runs.
     */
    protected FetchValues mPolicyFetchValues;

    public RingtonePreference mRingtoneMessages;

    public RingtonePreference mRingtoneCall;

    public ListPreference mLightMessages;

    public VibrationPreference mVibrationMessages;

    public PopupNotificationPreference mPopupNotificationMessages;

    public VibrationPreference mVibrationCall;

    public Preference mCallCategory;

    public Preference mMessagesCategory;

    public CheckBoxPreference mUseCustomNotifications;

    /**
     * Holds the edited settings in memory; the handle methods update it and finish saves it.
     */
    public Policy mPolicy;

    public SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before init looks them up, and init must run before
        // setupPolicy, which writes into the preferences init found.
        addPreferencesFromResource(getXMLResource());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        handleExtraPolicyFV();

        init();
        setupListeners();
        setupPolicy();
    }

    /**
     * Any XML returned here must define the keys init looks up, with matching preference types, or
     * the casts in init fail.
     */
    public int getXMLResource() {
        return R.xml.contact_info_custom_notifications;
    }

    @Override
    protected void onStart() {
        PreferenceScreen sc = getPreferenceScreen();
        // Paired with onStop, so preference writes made while the activity is stopped, including
        // those in onCreate, do not reach onSharedPreferenceChanged.
        sc.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        PreferenceScreen sc = getPreferenceScreen();
        sc.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * findPreference returns null for a key missing from the XML; only mUseCustomNotifications is
     * null-checked later, so the other keys are required.
     */
    public void init() {
        PreferenceScreen scr = getPreferenceScreen();
        mRingtoneMessages = (RingtonePreference) scr.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) scr.findPreference("custom_notifications_call_tone");
        mUseCustomNotifications = (CheckBoxPreference) scr.findPreference("use_custom_notifications");
        mCallCategory = scr.findPreference("custom_notifications_call_category");
        mMessagesCategory = scr.findPreference("custom_notifications_message_category");
        mLightMessages = (ListPreference) scr.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) scr.findPreference("custom_notifications_message_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) scr
                .findPreference("custom_notifications_message_popup_notification");
        mVibrationCall = (VibrationPreference) scr.findPreference("custom_notifications_call_vibration");
    }

    private Preference.OnPreferenceChangeListener getRingtoneMessagesOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Returning false below stops the preference framework from storing the value, so
                // the path is written here directly, and handleMessagesRingtone then reads the new
                // path back from shared preferences.
                setMessagesRingtonePathToShardePreference(String.valueOf(o));
                handleMessagesRingtone();
                return false;
            }
        };
    }

    private Preference.OnPreferenceChangeListener getRingtoneCallOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Same flow as the message tone listener, applied to the call tone.
                setCallRingtonePathToShardePreference(String.valueOf(o));
                handleCallRingtone();
                return false;
            }
        };
    }

    public void setupListeners() {
        mRingtoneMessages.setOnPreferenceChangeListener(getRingtoneMessagesOnPreferenceChangeListener());
        mRingtoneCall.setOnPreferenceChangeListener(getRingtoneCallOnPreferenceChangeListener());
        // Only the checkbox gets a click listener; every other preference is followed through
        // onSharedPreferenceChanged.
        if (mUseCustomNotifications != null) {
            mUseCustomNotifications.setOnPreferenceClickListener(this);
        }
    }

    public void setupPolicy() {
        // Runs from onCreate, before onStart registers the change listener, so the values written
        // here fill the screen without passing back through the handle methods.
        mPolicy = new PoliciesRepository().fetch(mPolicyFetchValues);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        setupParametersFromPolicy(editor);
        editor.apply();
        // Summaries are updated after apply so they read the values just written.
        setupCallCattegory();
        updateSummary();
    }

    public void setupParametersFromPolicy(SharedPreferences.Editor editor) {
        // The checkbox value goes both to the editor and to the widget, and the two categories are
        // enabled to match; ringtone paths go only through the editor, where the path getters read
        // them back.
        if (mUseCustomNotifications != null) {
            editor.putBoolean(mUseCustomNotifications.getKey(), mPolicy.enableCustomNotification());
            mUseCustomNotifications.setChecked(mPolicy.enableCustomNotification());
            setEnableAll(mPolicy.enableCustomNotification());
        }
        editor.putString(mRingtoneCall.getKey(), mPolicy.getCallRingtone());
        editor.putString(mRingtoneMessages.getKey(), mPolicy.getMessageRingtone());
        mLightMessages.setValue(mPolicy.getMessageLightColorHexString());
        mVibrationMessages.setType(mPolicy.getMessageVibrateType());
        mPopupNotificationMessages.setType(mPolicy.getMessagePopupNotificationType());
        mVibrationCall.setType(mPolicy.getCallVibrateType());
    }

    public void updateSummary() {
        updateCallRingtoneSummary();
        updateMessageRingtoneSummary();
        updateMessageLightSummary();
        updateMessageVibrationtSummary();
        updatePopupNotificationMessagesSummary();
        updateCallVibrationtSummary();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // When reached through the checkbox, CheckBoxPreference has already toggled its state, so
        // handleUseCutomNotification sees the new value; returning false lets the default click
        // handling continue.
        String key = preference.getKey();
        if (mRingtoneMessages.getKey().equals(key)) {
            handleMessagesRingtone();
        } else if (mRingtoneCall.getKey().equals(key)) {
            handleCallRingtone();
        } else if (mUseCustomNotifications.getKey().equals(key)) {
            handleUseCutomNotification();
        }
        return false;
    }

    final void handleCallRingtone() {
        // Refreshes the summary, then copies the stored path into the Policy, which is written out
        // only in finish.
        updateCallRingtoneSummary();
        mPolicy.setCallRingtone(getCallRingtonePath());
    }

    private void handleLightMessages() {
        updateMessageLightSummary();
        mPolicy.setMessageLightColorHexString(mLightMessages.getValue());
    }

    final void handleMessagesRingtone() {
        updateMessageRingtoneSummary();
        mPolicy.setMessageRingtone(getMessageRingtonePath());
    }

    private void handleMessagesVibration() {
        updateMessageVibrationtSummary();
        mPolicy.setMessageVibrateType(mVibrationMessages.getType());
    }

    private void handlePopupNotificationMessages() {
        updatePopupNotificationMessagesSummary();
        mPolicy.setMessagePopupNotificationType(mPopupNotificationMessages.getType());
    }

    private void handleCallVibration() {
        updateCallVibrationtSummary();
        mPolicy.setCallVibrateType(mVibrationCall.getType());
    }

    private void handleUseCutomNotification() {
        if (mUseCustomNotifications != null) {
            setEnableAll(mUseCustomNotifications.isChecked());
            // Uses the checkbox's new state for both the category enabling and the Policy flag.
            mPolicy.setEnableCustomNotification(mUseCustomNotifications.isChecked());
        }
    }

    private void setEnableAll(boolean value) {
        // Disabling a category disables every preference inside it.
        mMessagesCategory.setEnabled(value);
        mCallCategory.setEnabled(value);
    }

    private void updateCallRingtoneSummary() {
        String path = getCallRingtonePath();
        mRingtoneCall.setSummary(getSummaryRingtone(path));
    }

    private String getCallRingtonePath() {
        // Falls back to the system default ringtone URI only when no value is stored; a stored
        // empty string is returned as is and shown as silent by getSummaryRingtone.
        return mSharedPreferences.getString(mRingtoneCall.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
    }

    final void setCallRingtonePathToShardePreference(String path) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mRingtoneCall.getKey(), path);
        editor.apply();
    }

    final void setMessagesRingtonePathToShardePreference(String path) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mRingtoneMessages.getKey(), path);
        editor.apply();
    }

    private void updateMessageRingtoneSummary() {
        String path = getMessageRingtonePath();
        mRingtoneMessages.setSummary(getSummaryRingtone(path));
    }

    private void updateMessageLightSummary() {
        // Shows the label of the selected entry, or the none string when no entry matches the
        // stored value or the label is empty.
        CharSequence charSequence = mLightMessages.getEntry();
        if (TextUtils.isEmpty(charSequence)) {
            charSequence = getString(R.string.messages_light_string_none);
        }
        mLightMessages.setSummary(charSequence);
    }

    private void updateMessageVibrationtSummary() {
        mVibrationMessages.setSummary(mVibrationMessages.getEntry());
    }

    private void updatePopupNotificationMessagesSummary() {
        mPopupNotificationMessages.setSummary(mPopupNotificationMessages.getEntry());
    }

    private void updateCallVibrationtSummary() {
        mVibrationCall.setSummary(mVibrationCall.getEntry());
    }

    private String getMessageRingtonePath() {
        // Same lookup as the call path, but the default is the system notification sound.
        return mSharedPreferences.getString(mRingtoneMessages.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    private void setupCallCattegory() {
        // When the fetched Policy has type 1 the call category is removed from the screen; the
        // field keeps its reference, so setEnableAll still calls into it.
        if (mPolicy.getType() == 1) {
            getPreferenceScreen().removePreference(mCallCategory);
        }
    }

    public String getStringTitle() {
        return getString(R.string.contact_info_custom_notifications_title);
    }

    /**
     * Utility method for setting summary of the ringtone preference
     *
     * @param path Path to tone (as stored in the preference)
     * @return Title of the tone for display
     */
    public String getSummaryRingtone(String path) {
        // Example: an empty path gives the silent text; a URI RingtoneManager resolves gives that
        // tone's title; a URI it cannot resolve gives null, so the summary stays empty.
        String summary = "";
        if (path.equals("")) {
            summary = getString(R.string.contact_info_custom_notifications_silent);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(path));
            if (ringtone != null) {
                summary = ringtone.getTitle(this);
            }
        }
        return summary;
    }

    public void handleExtraPolicyFV() {
        mPolicyFetchValues = FetchValues.getPolicyFetchValues(getIntent());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches by key; each handle method refreshes that preference's summary and copies its
        // value into the Policy. Other keys, including the checkbox, fall through, since the
        // checkbox is handled by onPreferenceClick.
        if (mRingtoneMessages.getKey().equals(key)) {
            handleMessagesRingtone();
        } else if (mRingtoneCall.getKey().equals(key)) {
            handleCallRingtone();
        } else if (mLightMessages.getKey().equals(key)) {
            handleLightMessages();
        } else if (mVibrationMessages.getKey().equals(key)) {
            handleMessagesVibration();
        } else if (mVibrationCall.getKey().equals(key)) {
            handleCallVibration();
        } else if (mPopupNotificationMessages.getKey().equals(key)) {
            handlePopupNotificationMessages();
        }
    }

    @Override
    public void finish() {
        // Changes made on the screen reach the Policy only in memory until this save.
        mPolicy.save();
        super.finish();
    }
}
