/*
 * Creator exposed as UserProfile.CREATOR; it rebuilds profiles through the Parcel constructor and
 * sizes arrays for unparceling.
 */
package unique.packagename.features.profile;

import android.os.Parcel;
import android.os.Parcelable;

final class UserProfileCreator implements Parcelable.Creator<UserProfile> {
	@Override
	public final UserProfile[] newArray(int size) {
		return new UserProfile[size];
	}

	@Override
	public final UserProfile createFromParcel(Parcel source) {
		return new UserProfile(source);
	}
}
