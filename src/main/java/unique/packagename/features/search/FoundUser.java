/*
 * Immutable search result built from one JSON object and passed between screens as a Parcelable.
 * The JSON constructor reads each key with optString, so a missing key becomes an empty string,
 * and the avatar flag is true only for the exact text "1". The private constructor is shared with
 * CREATOR, which reads the fields back in the order writeToParcel wrote them.
 */
package unique.packagename.features.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import org.json.JSONObject;

import unique.packagename.util.StorageUtils;

/**
 * One user in a /search.ashx reply: l login, fn/ln names, em e-mail, pn phone number, un user
 * name, co country, fe "1" when the user has an avatar.
 */
public class FoundUser implements Parcelable {

	private final String mLogin;
	private final String mFirstName;
	private final String mLastName;
	private final String mEmail;
	private final String mPhoneNumber;
	private final String mUserName;
	private final String mCountry;
	private final boolean mFileExist;

	public FoundUser(JSONObject o) {
		this(o.optString("l"), o.optString("fn"), o.optString("ln"), o.optString("em"), o.optString("pn"),
				o.optString("un"), o.optString("co"), "1".equals(o.optString("fe")));
	}

	private FoundUser(String login, String firstName, String lastName, String email, String phoneNumber,
			String userName, String country, boolean fileExist) {
		mLogin = login;
		mFirstName = firstName;
		mLastName = lastName;
		mEmail = email;
		mPhoneNumber = phoneNumber;
		mUserName = userName;
		mCountry = country;
		mFileExist = fileExist;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getCountry() {
		return mCountry;
	}

	public boolean isFileExist() {
		return mFileExist;
	}

	/**
	 * Shows the avatar thumbnail that the search downloaded into the temp folder, if there is one.
	 */
	public void loadAvatarTempAvatar(Activity activity, ImageView imageView) {
		if (mFileExist && imageView != null) {
			// The path is the temp folder plus the login plus _thumbnail.jpg, e.g. login u42 gives
			// u42_thumbnail.jpg inside it; a missing or unreadable file decodes to null and the
			// view is left as it was.
			Bitmap bitmap = BitmapFactory.decodeFile(StorageUtils.getFolder("temp/") + mLogin + "_thumbnail.jpg");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the read order in createFromParcel; changing one without
		// the other shifts every value.
		dest.writeString(mLogin);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mEmail);
		dest.writeString(mPhoneNumber);
		dest.writeString(mUserName);
		dest.writeString(mCountry);
		// The boolean is written as an int, 1 for true, since it is read back with readInt() == 1.
		dest.writeInt(mFileExist ? 1 : 0);
	}

	public static final Parcelable.Creator<FoundUser> CREATOR = new Parcelable.Creator<FoundUser>() {
		@Override
		public FoundUser createFromParcel(Parcel in) {
			return new FoundUser(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt() == 1);
		}

		@Override
		public FoundUser[] newArray(int size) {
			return new FoundUser[size];
		}
	};
}
