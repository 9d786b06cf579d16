/*
 * Stages profile changes on a SharedPreferences.Editor and writes them with one of three commits:
 * plain commit; commitAndNotify, which then broadcasts the intents queued by setPresenceText and
 * the string setAvatarTimestamp; or commitAndUpload, which also marks a pending upload and sends
 * the profile to the server asynchronously. Setters return the editor so calls chain. setAvatar is
 * the exception, acting on AvatarManager immediately instead of staging anything. Timestamps and
 * the birthday are stored as decimal strings of milliseconds.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.VersionManager;

/**
 * Used to edit profile.
 * 
 * the setter will put the new value into a super sharedpreferences but this
 * does not mean it is persistent. you have to call commit. this also can be
 * chained:
 * 
 * <code>
 * editor.setEmail(value).setPhone(value)
 * </code>
 * 
 * will return the MyProfileEditor object.
 * 
 * @see MyProfileProvider for profile grubing and upload statics
 */
class MyProfileEditor implements IMyProfileEditor {

	SharedPreferences.Editor mEditor;
	/**
	 * Broadcast intents queued by setters; only a successful commitAndNotify sends and clears
	 * them, while commit and commitAndUpload leave them queued.
	 */
	private List<Intent> notifers = new ArrayList<Intent>();

	public MyProfileEditor(SharedPreferences.Editor editor) {
		mEditor = editor;
	}

	@Override
	public IMyProfileEditor setFirstName(String firstName) {
		mEditor.putString(MyProfileEntry.FIRST_NAME.getKey(), firstName);
		return this;
	}

	@Override
	public IMyProfileEditor setLastName(String lastName) {
		mEditor.putString(MyProfileEntry.LAST_NAME.getKey(), lastName);
		return this;
	}

	@Override
	public IMyProfileEditor setEmail(String email) {
		mEditor.putString(MyProfileEntry.EMAIL.getKey(), email);
		return this;
	}

	@Override
	public IMyProfileEditor setPhone(String phone) {
		mEditor.putString(MyProfileEntry.PHONE.getKey(), phone);
		return this;
	}

	@Override
	public IMyProfileEditor setCountryIso(String countryIso) {
		mEditor.putString(MyProfileEntry.COUNTRY_ISO.getKey(), countryIso);
		return this;
	}

	@Override
	public IMyProfileEditor setPrefixNr(String prefixNr) {
		mEditor.putString(MyProfileEntry.PREFIX.getKey(), prefixNr);
		return this;
	}

	@Override
	public IMyProfileEditor setCity(String city) {
		mEditor.putString(MyProfileEntry.CITY.getKey(), city);
		return this;
	}

	@Override
	public IMyProfileEditor setTimeZone(int timeZone) {
		mEditor.putInt(MyProfileEntry.TIME_ZONE.getKey(), timeZone);
		return this;
	}

	@Override
	public IMyProfileEditor setAvatar(Context c, Bitmap avatarBitMap) {
		// Bypasses mEditor, so the avatar changes right away and no commit is needed for it.
		final AvatarManager avatarManager = AvatarManager.getInstance();
		if (avatarBitMap == null) {
			avatarManager.removeMyAvatar();
		} else {
			avatarManager.setMyAvatarImageBitmap(avatarBitMap);
		}
		return this;
	}

	@Override
	public IMyProfileEditor setAvatarTimestamp(long timestamp) {
		// Stored as a decimal string, e.g. 1500 becomes "1500".
		mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long
				.toString(timestamp));
		return this;
	}

	@Override
	public IMyProfileEditor setAvatarTimestamp(String timestamp) {
		try {
			// The input must match VersionManager.SDF_UTC; on a parse failure the method only
			// logs, leaving the stored timestamp and the notification queue unchanged.
			Date date = VersionManager.SDF_UTC.parse(timestamp);
			mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long
					.toString(date.getTime()));
			// Queued only after a successful parse; its action is the key string AVATAR_TIMESTAMP.
			notifers.add(new Intent(MyProfileEntry.AVATAR_TIMESTAMP.getKey()));
		} catch (ParseException e) {
			Log.w("Cannot parse date format" + e);
		}
		return this;
	}

	@Override
	public IMyProfileEditor setProfileVideoTimestamp(long videoTimestamp) {
		mEditor.putString(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP.getKey(), Long
				.toString(videoTimestamp));
		return this;
	}

	@Override
	public IMyProfileEditor setVideoFileID(String guid) {
		mEditor.putString(MyProfileEntry.VIDEO_FILE_ID.getKey(), guid);
		return this;
	}

	@Override
	public IMyProfileEditor setPresenceStatus(int status) {
		mEditor.putInt(MyProfileEntry.PRESENCE_STATUS.getKey(), status);
		return this;
	}

	@Override
	public IMyProfileEditor setPresenceText(String text) {
		mEditor.putString(MyProfileEntry.PRESENCE_TEXT.getKey(), text);
		// Queues the broadcast that MyProfile.subscribe().onPresenceText() filters for; it is sent
		// only by commitAndNotify.
		notifers.add(new Intent(MyProfileEntry.PRESENCE_TEXT.getKey()));
		return this;
	}

	@Override
	public IMyProfileEditor setLogin(String login) {
		mEditor.putString(MyProfileEntry.LOGIN.getKey(), login);
		return this;
	}

	@Override
	public IMyProfileEditor setBirthDay(Date time) {
		// time must not be null; the epoch milliseconds are stored as a string and read back by
		// MyProfile.getBirthday.
		final long birthday = time.getTime();
		mEditor.putString(MyProfileEntry.BIRTHDAY.getKey(), Long.toString(birthday));
		return this;
	}

	@Override
	public IMyProfileEditor setUserName(String username) {
		mEditor.putString(MyProfileEntry.USERNAME.getKey(), username);
		return this;
	}

	@Override
	public IMyProfileEditor setSex(String sex) {
		mEditor.putString(MyProfileEntry.SEX.getKey(), sex);
		return this;
	}

	@Override
	public IMyProfileEditor setSharePhone(boolean sharePhone) {
		mEditor.putBoolean(MyProfileEntry.SHARE_PHONE.getKey(), sharePhone);
		return this;
	}

	@Override
	public MyProfileEditor anyFetchFromServerDone(boolean enable) {
		mEditor.putBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), enable);
		return this;
	}

	@Override
	public void commit() {
		mEditor.commit();
	}

	@Override
	public void commitAndUpload(Context context) {
		commitAndUpload(context, null);
	}

	@Override
	public void commitAndUpload(final Context context, final MyProfileProvider.OnProfileListener listener) {
		// The flag is committed together with the staged fields before the request starts, so an
		// upload that does not succeed leaves PERFORM_UPLOAD true for hasPerformUpload to report.
		mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true);
		mEditor.commit();
		// Runs MyProfileUploadHttpAction on an HttpRequestAsyncTask; the callback reuses this same
		// editor to clear the flag.
		new HttpRequestAsyncTask(context) {

			@Override
			public void onResponseResult(HttpActionResponse result) {
				super.onResponseResult(result);
				// Only an OK status clears the flag and hands the listener the current profile;
				// any other status calls onProfileError, and a null listener is skipped in both
				// cases.
				if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
					mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
					mEditor.commit();
					if (listener != null)
						listener.onProfileDownloaded(MyProfileProvider.getProfile());
				} else if (listener != null) {
					listener.onProfileError();
				}
			}
		}.execute(new MyProfileUploadHttpAction(context));
	}

	@Override
	public void commitAndNotify(Context context) {
		// If commit returns false nothing is broadcast and the queue is kept, so a later
		// successful commitAndNotify sends those intents too.
		final boolean success = mEditor.commit();
		if (success) {
			for (Intent intent : notifers) {
				// E.g. setPresenceText("x").commitAndNotify(ctx) sends one broadcast with action
				// "PRESENCE_TEXT".
				context.sendBroadcast(intent);
			}
			notifers.clear();
		}
	}

}
