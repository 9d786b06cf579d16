/*
 * Immutable value naming the country picked at sign-up, as an ISO and a code, together with either
 * a phone number or none at all. The constructor used decides the mode. Without a raw number,
 * isEmailRegister is true and both number strings are empty. With one, preparedNumber is the
 * country code followed by that number. The object passes between Android components as a
 * Parcelable and is rebuilt by RegistrationNumberCreator.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationNumber implements Parcelable {
	public final String countryIso;
	public final String countryCode;
	public final String rawNumber;
	public final boolean isEmailRegister;
	public final String preparedNumber;

	/**
	 * All fields are empty strings and isEmailRegister is true, like the two-argument form with no
	 * country.
	 */
	public RegistrationNumber() {
		this.countryIso = "";
		this.countryCode = "";
		this.rawNumber = "";
		this.isEmailRegister = true;
		this.preparedNumber = "";
	}

	public RegistrationNumber(final String countryIso, final String countryCode) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = "";
		this.isEmailRegister = true;
		this.preparedNumber = "";
	}

	public RegistrationNumber(final String countryIso, final String countryCode, final String rawNumber) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = rawNumber;
		this.isEmailRegister = false;
		// Plain concatenation with no separator, e.g. country code "48" and raw number "600100200"
		// give "48600100200".
		this.preparedNumber = countryCode + rawNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor exactly: preparedNumber is written
		// before the flag, and the flag goes as a single byte, 1 or 0.
		dest.writeString(countryIso);
		dest.writeString(countryCode);
		dest.writeString(rawNumber);
		dest.writeString(preparedNumber);
		dest.writeByte((byte) (isEmailRegister ? 1 : 0));
	}

	/**
	 * Parcelable needs a static field with exactly this name; it delegates to the protected Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RegistrationNumber> CREATOR = new RegistrationNumberCreator();

	/**
	 * Reads back in writeToParcel's order; preparedNumber is restored as stored, not recomputed
	 * from countryCode and rawNumber.
	 */
	protected RegistrationNumber(Parcel in) {
		this.countryIso = in.readString();
		this.countryCode = in.readString();
		this.rawNumber = in.readString();
		this.preparedNumber = in.readString();
		this.isEmailRegister = in.readByte() != 0;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("RegistrationNumber");
		sb.append(" [countryIso=").append(countryIso);
		sb.append(", countryCode=").append(countryCode);
		sb.append(", rawNumber=").append(rawNumber);
		sb.append(", preparedNumber=").append(preparedNumber);
		sb.append(", isEmailRegister=").append(isEmailRegister);
		sb.append("]");
		return sb.toString();
	}
}
