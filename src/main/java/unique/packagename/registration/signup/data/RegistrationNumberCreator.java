/*
 * Rebuilds RegistrationNumber objects from a Parcel through its protected Parcel constructor and
 * creates typed arrays, as Parcelable.Creator requires.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

final class RegistrationNumberCreator implements Parcelable.Creator<RegistrationNumber> {
	@Override
	public final RegistrationNumber createFromParcel(Parcel source) {
		return new RegistrationNumber(source);
	}

	@Override
	public final RegistrationNumber[] newArray(int size) {
		return new RegistrationNumber[size];
	}
}
