/*
 * Typed access to the app's settings through one SettingsEditor opened with the name "settings".
 * Each getter looks its key up and converts it with getValue, getValueBoolean or getValueInt. The
 * setters here commit at once, while edits made through getEditor wait for the caller's own
 * commit, as LoginFragment does.
 */
package unique.packagename.settings;

import android.content.Context;

import com.jalvatra.settings.Settings;

import unique.packagename.settings.preference.AutoDownloadPreference;

/**
 * The app's settings: typed reads over the SettingsEditor, which keeps them in the default
 * shared preferences.
 */
public class AndroidSettings implements Settings {

	/**
	 * This is the same instance getEditor hands out, so values written there are what these
	 * getters read after the commit.
	 */
	private final SettingsEditor mEditor;

	public AndroidSettings(Context context) {
		mEditor = new SettingsEditor(context, "settings");
	}

	@Override
	public SettingsEditor getEditor() {
		return mEditor;
	}

	private String string(String key) {
		return mEditor.get(key).getValue();
	}

	private boolean bool(String key) {
		return mEditor.get(key).getValueBoolean();
	}

	private int integer(String key) {
		return mEditor.get(key).getValueInt();
	}

	@Override
	public String getUserName() {
		// SipService.registerAccount sends this both as the SIP user and as the authentication id.
		return string(SettingsEditor.KEY_USER_NAME);
	}

	@Override
	public String getPassword() {
		return string(SettingsEditor.KEY_PASSWORD);
	}

	@Override
	public String getRegistrationNumber() {
		return string(SettingsEditor.KEY_REGISTRATION_NUMBER);
	}

	/**
	 * Commits right away, unlike edits made through getEditor.
	 */
	public void setRegistrationNumber(String number) {
		mEditor.setSetting(SettingsEditor.KEY_REGISTRATION_NUMBER, number);
		mEditor.commit();
	}

	public String getCoutryCode() {
		return string(SettingsEditor.KEY_COUNTRY_CODE);
	}

	/**
	 * LoginFragment sets this to the registration number, or to the login when there is none.
	 */
	public String getDisplayName() {
		return string(SettingsEditor.KEY_DISPLAY_NAME);
	}

	public String getRegionIso() {
		return string(SettingsEditor.KEY_REGION_ISO);
	}

	public boolean hasReferred() {
		return bool(SettingsEditor.KEY_HAS_REFERRED);
	}

	/**
	 * Only ever sets the flag to true; nothing in this class clears it.
	 */
	public void setReferred() {
		mEditor.setSetting(SettingsEditor.KEY_HAS_REFERRED, true);
		mEditor.commit();
	}

	public boolean isReadReceiptsEnabled() {
		return bool(SettingsEditor.KEY_READ_RECEIPTS_ENABLED);
	}

	/**
	 * SipService registers with this server and builds its addresses as "sip:user@server".
	 */
	public String getSipServer() {
		return string(SettingsEditor.KEY_SIP_SERVER);
	}

	public boolean isTurnEnabled() {
		return bool(SettingsEditor.KEY_ENABLED_TURN);
	}

	public boolean isTurnForced() {
		return bool(SettingsEditor.KEY_FORCED_TURN);
	}

	public String getTurnServer() {
		return string(SettingsEditor.KEY_TURN_SERVER);
	}

	public String getTurnUsername() {
		return string(SettingsEditor.KEY_TURN_USERNAME);
	}

	public String getTurnPassword() {
		return string(SettingsEditor.KEY_TURN_PASSWORD);
	}

	public boolean isCallThruEnabled() {
		return bool(SettingsEditor.KEY_CALL_THRU_ENABLE);
	}

	public boolean isLowDataUsageEnabled() {
		return bool(SettingsEditor.KEY_LOW_DATA_ENABLED);
	}

	public int getVideoFPS() {
		return integer(SettingsEditor.KEY_VIDEO_FPS);
	}

	/**
	 * The resolution setting holds "WIDTHxHEIGHT", or "0" for none.
	 */
	public VideoSize getVideoSize() {
		// For example "640x480" gives 640 by 480, and " 640 x 480" works too because each part is
		// trimmed. The value "0" splits into one part and so gives 0 by 0.
		String[] parts = string(SettingsEditor.KEY_VIDEO_RES).split("x");
		if (parts.length != 2) {
			return new VideoSize(0, 0);
		}
		return new VideoSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public int getVideoBPS() {
		return integer(SettingsEditor.KEY_VIDEO_BPS);
	}

	public int getAudioBPS() {
		return integer(SettingsEditor.KEY_AUDIO_BPS);
	}

	/**
	 * 2 = the front camera, 1 = the back one.
	 */
	public int getVideoCamera() {
		return bool(SettingsEditor.KEY_VIDEO_FRONT_CAMERA) ? 2 : 1;
	}

	public AutoDownloadPreference.Type hasDownloadVideoAutomatically() {
		// The stored integer is an ordinal of AutoDownloadPreference.Type, so 0 selects its first
		// value.
		return AutoDownloadPreference.Type.values()[integer(SettingsEditor.KEY_AUTODOWNLOAD_VIDEO)];
	}

	public boolean enableConversationTones() {
		return bool(SettingsEditor.KEY_CONVERATION_TONES);
	}

	public String getMSISDNPrefix() {
		return string(SettingsEditor.KEY_MSISDN_PREFIX);
	}

	public boolean isVippieRingtoneOn() {
		return bool(SettingsEditor.KEY_USE_VIPPIE_RINGTONE);
	}

	public boolean isVippieSmsRingtoneOn() {
		return bool(SettingsEditor.KEY_USE_VIPPIE_RINGTONE_SMS);
	}

	public boolean isBluetoothEnable() {
		return bool(SettingsEditor.KEY_BLUETOOTH);
	}

	public boolean getVoicemailEnabled() {
		return bool(SettingsEditor.KEY_VOICEMAIL_ENABLED);
	}
}
