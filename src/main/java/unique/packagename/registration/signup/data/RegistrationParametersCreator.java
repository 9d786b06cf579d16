/*
 * Parcelable.Creator for RegistrationParameters: createFromParcel calls the protected Parcel
 * constructor, and newArray returns a null-filled array of the given size.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

final class RegistrationParametersCreator implements Parcelable.Creator<RegistrationParameters> {
	@Override
	public final RegistrationParameters createFromParcel(Parcel source) {
		return new RegistrationParameters(source);
	}

	@Override
	public final RegistrationParameters[] newArray(int size) {
		return new RegistrationParameters[size];
	}
}
