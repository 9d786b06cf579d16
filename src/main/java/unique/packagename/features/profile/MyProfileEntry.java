/*
 * Lists the profile keys with their default values and storage types; each key string is the
 * constant's own name, which also serves as the broadcast action for the presence text and avatar
 * timestamp notifications.
 */
package unique.packagename.features.profile;

import unique.packagename.settings.EntryType;
import unique.packagename.settings.ISettingDefault;

enum MyProfileEntry implements ISettingDefault {

	/**
	 * Constants without arguments default to "" as STRING; numeric and boolean arguments become
	 * string defaults, e.g. PRESENCE_STATUS(2) gives "2".
	 */
	LOGIN, FIRST_NAME, LAST_NAME, EMAIL, PHONE, COUNTRY_ISO, PREFIX, CITY, TIME_ZONE(0), AVATAR_TIMESTAMP(0), PROFILE_VIDEO_TIMESTAMP(
			0), VIDEO_FILE_ID, PRESENCE_STATUS(2), PRESENCE_TEXT, BIRTHDAY, USERNAME, SHARE_PHONE, SEX, ANY_FETCH_FROM_SERVER_DONE(
			false), PERFORM_UPLOAD(false);

	private String mDefaultValue = "";
	private EntryType mType = EntryType.STRING;

	private MyProfileEntry() {

	};

	private MyProfileEntry(long defaultVal) {
		this.mDefaultValue = Long.toString(defaultVal);
		this.mType = EntryType.LONG;
	};

	private MyProfileEntry(boolean defaultVal) {
		this.mDefaultValue = Boolean.toString(defaultVal);
		this.mType = EntryType.LONG;
	};

	@Override
	public final String getKey() {
		return this.name();
	}

	@Override
	public final String getDefaultValue() {
		return this.mDefaultValue;
	}

	@Override
	public final EntryType getType() {
		return mType;
	}
}
