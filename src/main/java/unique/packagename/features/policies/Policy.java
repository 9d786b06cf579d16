/*
 * Holds one chat's notification settings in memory and writes them back to the policies table. A
 * policy comes either from a stored row (cursor constructor, marked stored) or fresh with defaults
 * for a key without a row; save then updates the row matched by identifier and type, or inserts it
 * the first time and marks it stored. Getters turn the stored primitives into richer values:
 * ringtone strings into URIs, vibration and popup indexes into enum types, the hex text into a
 * colour, the mute time into a date. Checking mute can itself save, as an expired mute is cleared.
 */
package unique.packagename.features.policies;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieDatabase;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Per-chat notification, mute and wallpaper settings: one row of the policies table, keyed by
 * identifier (login, group chat id or "settings_global") and type (0 user, 1 group chat).
 */
public class Policy {

	/** Event type (1 call, 2 voicemail, 3 message, 4 group chat) to policy type. */
	public static final Map<Integer, Integer> EVENT_TYPE_MAP = new HashMap<Integer, Integer>();

	static {
		// Calls, voicemails and messages follow user policies (type 0); group chat events follow
		// group chat policies (type 1).
		EVENT_TYPE_MAP.put(1, 0);
		EVENT_TYPE_MAP.put(2, 0);
		EVENT_TYPE_MAP.put(3, 0);
		EVENT_TYPE_MAP.put(4, 1);
	}

	private final String mIdentifier;
	private final int mType;
	/**
	 * Chooses between update and insert in save; true once a row exists for this key.
	 */
	private boolean mStored;

	private boolean mEnableCustomNotification;
	private String mMessageRingtone;
	/**
	 * Vibration and popup choices are stored as enum ordinals, so reordering those enums changes
	 * the meaning of saved rows; popup defaults to index 0.
	 */
	private int mMessageVibrate = VibrationPreference.Type.TYPE_DEFAULT.ordinal();
	private int mMessagePopupNotification;
	/**
	 * Empty text means no notification light; the setter turns null into empty.
	 */
	private String mMessageLightHexText = "";
	private String mCallRingtone;
	private int mCallVibrate = VibrationPreference.Type.TYPE_DEFAULT.ordinal();
	private boolean mSaveIncomingMedia;
	/**
	 * Epoch milliseconds until which the chat is muted; 0 means not muted.
	 */
	private long mMute;
	private boolean mMuteButNotifications;
	private String mBackgroundImage;
	/**
	 * -1 means no mute period chosen; it is stored as text, so -1 is saved as "-1" and read back
	 * as -1, while an empty column also reads as -1.
	 */
	private int mMutePeriodId = -1;

	Policy(String identifier, int type) {
		mIdentifier = identifier;
		mType = type;
	}

	Policy(Cursor c) {
		this(c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_IDENTIFY)),
				c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_TYPE)));
		// The row already exists, so a later save updates it instead of inserting.
		mStored = true;
		mEnableCustomNotification = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION)) != 0;
		mMessageRingtone = c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MESSAGE_RINGTONE));
		mMessageVibrate = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MESSAGE_VIBRATE));
		mMessagePopupNotification = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION));
		mMessageLightHexText = c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT));
		mCallRingtone = c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_CALL_RINGTONE));
		mCallVibrate = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_CALL_VIBRATE));
		mSaveIncomingMedia = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_SAVE_INCOMING_MEDIA)) != 0;
		mMute = c.getLong(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MUTE));
		mMuteButNotifications = c.getInt(c.getColumnIndex(VippieDatabase.KEY_POLICIES_SHOW_NOTIFICATIONS)) != 0;
		mBackgroundImage = c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_BACKROUND_IMAGE));
		String period = c.getString(c.getColumnIndex(VippieDatabase.KEY_POLICIES_MUTE_PERIOD));
		mMutePeriodId = TextUtils.isEmpty(period) ? -1 : Integer.parseInt(period);
	}

	public int getType() {
		return mType;
	}

	/** True while the mute date lies ahead; a mute that has run out is reset (and saved). */
	public boolean isMuteEnabledAndValidate() {
		if (mMute == 0) {
			return false;
		}
		if (mMute > System.currentTimeMillis()) {
			return true;
		}
		// An expired mute is cleared and written at once, so this check can touch the database;
		// e.g. mMute one minute in the past returns false and stores mute 0 with period -1.
		resetMute();
		save();
		return false;
	}

	public Date getMuteDate() {
		return new Date(mMute);
	}

	public void setMuteDate(Date date) {
		mMute = date.getTime();
	}

	public void setMutePeriodId(int id) {
		mMutePeriodId = id;
	}

	public void setmMuteButNotifications(boolean show) {
		mMuteButNotifications = show;
	}

	public void resetMute() {
		mMute = 0;
		mMutePeriodId = -1;
		mMuteButNotifications = false;
	}

	/** Notifications show unless the chat is muted without "show notifications". */
	public boolean isShowNotifications() {
		// Example: muted until tomorrow with mMuteButNotifications false gives false; with it
		// true, or once the mute has run out, gives true.
		return !isMuteEnabledAndValidate() || mMuteButNotifications;
	}

	public boolean enableCustomNotification() {
		return mEnableCustomNotification;
	}

	public void setEnableCustomNotification(boolean enable) {
		mEnableCustomNotification = enable;
	}

	public String getMessageRingtone() {
		return mMessageRingtone;
	}

	public void setMessageRingtone(String ringtone) {
		mMessageRingtone = ringtone;
	}

	/** The system's notification sound while none is chosen; silent for an empty choice. */
	public Uri getMessageRingtoneUri() {
		return ringtoneUri(mMessageRingtone, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
	}

	public String getCallRingtone() {
		return mCallRingtone;
	}

	public void setCallRingtone(String ringtone) {
		mCallRingtone = ringtone;
	}

	public Uri getCallRingtoneUri() {
		return ringtoneUri(mCallRingtone, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
	}

	/**
	 * Three cases: null means nothing chosen and yields the default def, an empty string yields
	 * null, and any other text is parsed as a URI.
	 */
	private static Uri ringtoneUri(String value, Uri def) {
		if (value == null) {
			return def;
		}
		return value.length() == 0 ? null : Uri.parse(value);
	}

	public VibrationPreference.Type getMessageVibrateType() {
		return VibrationPreference.getTypeByIndex(mMessageVibrate);
	}

	public void setMessageVibrateType(VibrationPreference.Type type) {
		mMessageVibrate = type.ordinal();
	}

	public VibrationPreference.Type getCallVibrateType() {
		return VibrationPreference.getTypeByIndex(mCallVibrate);
	}

	public void setCallVibrateType(VibrationPreference.Type type) {
		mCallVibrate = type.ordinal();
	}

	public PopupNotificationPreference.Type getMessagePopupNotificationType() {
		return PopupNotificationPreference.getTypeByIndex(mMessagePopupNotification);
	}

	public void setMessagePopupNotificationType(PopupNotificationPreference.Type type) {
		mMessagePopupNotification = type.ordinal();
	}

	public String getMessageLightColorHexString() {
		return mMessageLightHexText;
	}

	public void setMessageLightColorHexString(String hex) {
		mMessageLightHexText = hex == null ? "" : hex;
	}

	public boolean isEnableMessageLight() {
		return !TextUtils.isEmpty(mMessageLightHexText);
	}

	public int getMessageLightColor() {
		// Color.parseColor throws IllegalArgumentException on text it cannot read, empty text
		// included, so isEnableMessageLight is the check to make first.
		return Color.parseColor(mMessageLightHexText);
	}

	public boolean enableSaveIncomingMedia() {
		return mSaveIncomingMedia;
	}

	public void setSaveIncomingMedia(boolean save) {
		mSaveIncomingMedia = save;
	}

	public String getBackgroundImage() {
		return mBackgroundImage;
	}

	public Uri getBackgroundImageUri() {
		return TextUtils.isEmpty(mBackgroundImage) ? null : Uri.parse(mBackgroundImage);
	}

	/** With deleteOld, the previous picture's file goes when another one (or none) replaces it. */
	public void setBackgroundImage(String uri, boolean deleteOld) {
		if (deleteOld && !TextUtils.isEmpty(mBackgroundImage) && !mBackgroundImage.equals(uri)) {
			String path = Uri.parse(mBackgroundImage).getPath();
			if (path != null) {
				new File(path).delete();
			}
		}
		mBackgroundImage = uri;
	}

	public void save() {
		ContentValues cv = new ContentValues();
		cv.put(VippieDatabase.KEY_POLICIES_IDENTIFY, mIdentifier);
		cv.put(VippieDatabase.KEY_POLICIES_TYPE, mType);
		cv.put(VippieDatabase.KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION, mEnableCustomNotification ? 1 : 0);
		cv.put(VippieDatabase.KEY_POLICIES_MESSAGE_RINGTONE, mMessageRingtone);
		cv.put(VippieDatabase.KEY_POLICIES_MESSAGE_VIBRATE, mMessageVibrate);
		cv.put(VippieDatabase.KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION, mMessagePopupNotification);
		cv.put(VippieDatabase.KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT, mMessageLightHexText);
		cv.put(VippieDatabase.KEY_POLICIES_CALL_RINGTONE, mCallRingtone);
		cv.put(VippieDatabase.KEY_POLICIES_CALL_VIBRATE, mCallVibrate);
		cv.put(VippieDatabase.KEY_POLICIES_SAVE_INCOMING_MEDIA, mSaveIncomingMedia ? 1 : 0);
		cv.put(VippieDatabase.KEY_POLICIES_MUTE, mMute);
		cv.put(VippieDatabase.KEY_POLICIES_SHOW_NOTIFICATIONS, mMuteButNotifications ? 1 : 0);
		cv.put(VippieDatabase.KEY_POLICIES_BACKROUND_IMAGE, mBackgroundImage);
		// The period is written as text, matching the cursor constructor that parses it back.
		cv.put(VippieDatabase.KEY_POLICIES_MUTE_PERIOD, String.valueOf(mMutePeriodId));
		if (mStored) {
			// Matches rows by the same identifier and type that fetch uses, through the shared
			// WHERE clause.
			PoliciesRepository.database().update(VippieDatabase.TABLE_POLICIES, cv, PoliciesRepository.WHERE,
					new String[] { mIdentifier, String.valueOf(mType) });
		} else {
			PoliciesRepository.database().insert(VippieDatabase.TABLE_POLICIES, null, cv);
			mStored = true;
		}
	}

	/** The key of a policy, handed between screens in extras. */
	public static class FetchValues {
		private static final String EXTRA_IDENTIFIER = "policy_identifier";
		private static final String EXTRA_TYPE = "policy_type";

		public final String identifier;
		public final int type;

		public FetchValues(String identifier, int type) {
			this.identifier = identifier;
			this.type = type;
		}

		public static void addPolicyFetchValues(Bundle bundle, FetchValues values) {
			bundle.putString(EXTRA_IDENTIFIER, values.identifier);
			bundle.putInt(EXTRA_TYPE, values.type);
		}

		public static void addPolicyFetchValues(Intent intent, FetchValues values) {
			intent.putExtra(EXTRA_IDENTIFIER, values.identifier);
			intent.putExtra(EXTRA_TYPE, values.type);
		}

		/**
		 * A bundle without the type extra yields 0, a user policy; a missing identifier yields
		 * null.
		 */
		public static FetchValues getPolicyFetchValues(Bundle bundle) {
			return new FetchValues(bundle.getString(EXTRA_IDENTIFIER), bundle.getInt(EXTRA_TYPE));
		}

		/**
		 * Reads the intent's extras bundle, where the Intent overload of addPolicyFetchValues puts
		 * the values.
		 */
		public static FetchValues getPolicyFetchValues(Intent intent) {
			return getPolicyFetchValues(intent.getExtras());
		}
	}
}
