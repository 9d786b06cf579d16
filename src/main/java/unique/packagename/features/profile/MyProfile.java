/*
 * Reads the user's own profile fields from a SettingsStorage file named myProfile, keyed by
 * MyProfileEntry names, and hands out MyProfileEditor instances over the same store for writes.
 * Reads go straight to storage, so they see edits only after an editor commits. The video path and
 * thumbnail URL are derived from the stored video file id, and the birthday is kept as epoch
 * milliseconds. A shared subscriber object supplies the IntentFilter matching the presence-text
 * broadcast that MyProfileEditor.commitAndNotify sends.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.util.DateAndTimeFormater;

/**
 * Locally stored profile for easier access.
 */
class MyProfile implements IMyProfile {

	private SettingsStorage mStorage = null;

	private final static String FILENAME = "myProfile";
	/**
	 * Static, so every MyProfile instance hands out the same object; each onPresenceText call
	 * builds a new filter whose action is the key string PRESENCE_TEXT, the same action
	 * setPresenceText queues.
	 */
	private final static IMyProfileSubscribers subscribers = new IMyProfileSubscribers() {
		@Override
		public final IntentFilter onPresenceText() {
			return new IntentFilter(MyProfileEntry.PRESENCE_TEXT.getKey());
		}
	};

	public MyProfile() {
		mStorage = new SettingsStorage(VippieApplication.getContext(), FILENAME);
	}

	@Override
	public MyProfileEditor edit() {
		// Each call makes a new editor with its own empty notification queue; nothing reaches
		// storage until that editor commits.
		return new MyProfileEditor(mStorage.getEditor());
	}
	@Override
	public void clear() {
		// Removes every key in the myProfile store and commits at once, without sending any
		// broadcast.
		mStorage.getEditor().clear().commit();
	}

	@Override
	public String getLogin() {
		return mStorage.getString(MyProfileEntry.LOGIN);
	}

	@Override
	public String getFirstName() {
		return mStorage.getString(MyProfileEntry.FIRST_NAME);
	}

	@Override
	public String getLastName() {
		return mStorage.getString(MyProfileEntry.LAST_NAME);
	}

	@Override
	public String getEmail() {
		return mStorage.getString(MyProfileEntry.EMAIL);
	}

	@Override
	public String getPhone() {
		return mStorage.getString(MyProfileEntry.PHONE);
	}

	@Override
	public String getCountryIso() {
		return mStorage.getString(MyProfileEntry.COUNTRY_ISO);
	}

	@Override
	public String getPrefixNr() {
		return mStorage.getString(MyProfileEntry.PREFIX);
	}

	@Override
	public String getCity() {
		return mStorage.getString(MyProfileEntry.CITY);
	}

	@Override
	public int getTimeZone() {
		return mStorage.getInt(MyProfileEntry.TIME_ZONE);
	}

	@Override
	public long getAvatarTimestamp() {
		return mStorage.getLong(MyProfileEntry.AVATAR_TIMESTAMP);
	}

	@Override
	public long getVideoTimestamp() {
		return mStorage.getLong(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP);
	}

	@Override
	public boolean haveProfileVideo() {
		final String guid = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		// True only when a non-empty video file id is stored; null and "" both count as no video.
		return !TextUtils.isEmpty(guid);
	}

	@Override
	public String getVideoThumbUri() {
		final String guid = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		// Builds the thumbnail URL from the stored id without first checking haveProfileVideo.
		return VippieApplication.getWAServersProvider().createUri("avatar/video/thumbnail/" + guid);
	}

	@Override
	public String getVideoUri() {
		final String guid = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		return AvatarManager.getFileContactVideoPath(guid);
	}

	@Override
	public String getPresenceText() {
		return mStorage.getString(MyProfileEntry.PRESENCE_TEXT);
	}

	@Override
	public int getPresenceStatus() {
		return mStorage.getInt(MyProfileEntry.PRESENCE_STATUS);
	}

	@Override
	public IMyProfileSubscribers subscribe() {
		return subscribers;
	}

	@Override
	public String getUserName() {
		return mStorage.getString(MyProfileEntry.USERNAME);
	}

	@Override
	public String getSex() {
		return mStorage.getString(MyProfileEntry.SEX);
	}

	@Override
	public Date getBirthday() {
		final long birthday = mStorage.getLong(MyProfileEntry.BIRTHDAY);
		// The stored value is epoch milliseconds as written by MyProfileEditor.setBirthDay; for
		// example a stored 86400000 gives the instant one day after the epoch.
		return new Date(birthday);
	}

	@Override
	public String getBirthdayString(Context context) {
		return DateAndTimeFormater.formatDateDayMedium(context, getBirthday());
	}

	@Override
	public boolean getSharePhone() {
		return mStorage.getBoolean(MyProfileEntry.SHARE_PHONE);
	}

	@Override
	public boolean isAnyFetchFromServerDone() {
		return mStorage.getBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE);
	}

	@Override
	public boolean hasPerformUpload() {
		// Set to true by commitAndUpload before the request and reset only after an OK response,
		// so true means an upload is pending or did not succeed.
		return mStorage.getBoolean(MyProfileEntry.PERFORM_UPLOAD);
	}

}
