package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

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
 * will return the IMyProfileEditor object.
 * 
 * @see MyProfileProvider for profile grubing and upload statics
 */
public interface IMyProfileEditor {

	/**
	 * Stores whether a server fetch has completed. Unlike the other setters, it returns the
	 * concrete editor type.
	 */
	MyProfileEditor anyFetchFromServerDone(boolean enable);

	IMyProfileEditor setFirstName(String firstName);

	IMyProfileEditor setLastName(String lastName);

	IMyProfileEditor setEmail(String email);

	IMyProfileEditor setPhone(String phone);

	IMyProfileEditor setCountryIso(String countryIso);

	IMyProfileEditor setPrefixNr(String text);

	IMyProfileEditor setCity(String city);

	IMyProfileEditor setTimeZone(int timeZone);

	IMyProfileEditor setAvatar(Context context, Bitmap bmp);

	IMyProfileEditor setProfileVideoTimestamp(long videoTimestamp);

	IMyProfileEditor setAvatarTimestamp(long timestamp);

	IMyProfileEditor setVideoFileID(String guid);

	IMyProfileEditor setPresenceStatus(int status);

	IMyProfileEditor setPresenceText(String text);

	IMyProfileEditor setLogin(String login);

	IMyProfileEditor setBirthDay(Date time);

	IMyProfileEditor setUserName(String username);

	IMyProfileEditor setSex(String sex);

	IMyProfileEditor setSharePhone(boolean sharePhone);

	/**
	 * Only the commit methods write staged values to storage. The setters alone persist nothing.
	 */
	void commit();

	void commitAndUpload(Context context);

	void commitAndUpload(Context context, MyProfileProvider.OnProfileListener listener);

	void commitAndNotify(Context context);

	/**
	 * Takes a timestamp string to be parsed. If it cannot be parsed, the stored value is left
	 * unchanged.
	 */
	IMyProfileEditor setAvatarTimestamp(String avatar);

}
