/*
 * Read-and-edit contract for the user's own profile. Getters expose stored fields, edit() returns
 * an editor that changes go through, and subscribe() gives IntentFilters for listening to profile
 * changes.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

public interface IMyProfile {

	void clear();
	
	/**
	 * DetailsActivity commits either with commit() or with commitAndUpload(context), which also
	 * uploads.
	 */
	IMyProfileEditor edit();
	
	String getLogin();
	int getTimeZone();
	String getSex();
	Date getBirthday();
	String getBirthdayString(final Context context);
	String getFirstName();
	String getLastName();
	String getUserName();
	String getCity();
	String getCountryIso();
	String getEmail();
	String getPhone();
	String getPrefixNr();
	boolean getSharePhone();
	
	IMyProfileSubscribers subscribe();
	
	String getVideoUri();
	String getVideoThumbUri();
	long getVideoTimestamp();
	long getAvatarTimestamp();
	int getPresenceStatus();
	String getPresenceText();
	
	boolean hasPerformUpload();
	
	boolean isAnyFetchFromServerDone();
	
	boolean haveProfileVideo();
	
	/**
	 * onPresenceText returns the IntentFilter a receiver registers with to hear about
	 * presence-text changes.
	 */
	public interface IMyProfileSubscribers {
		IntentFilter onPresenceText();
		
	}
}
