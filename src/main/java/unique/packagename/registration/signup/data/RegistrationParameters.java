/*
 * Carries the sign-up form's username, password, confirmation and email between components as a
 * Parcelable, together with a validation result. The four strings are fixed at construction.
 * isValid and wasValidated start false and are set together by setValidity, so wasValidated
 * separates a failed check from a form that was never checked. Both flags are parceled as single
 * 1/0 bytes after the strings, in the order the Parcel constructor reads them.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationParameters implements Parcelable {
	public final String user;
	public final String password;
	public final String passwordConf;
	public final String email;
	public boolean isValid;
	public boolean wasValidated;

	public RegistrationParameters(String user, String password, String passwordConf, String email) {
		this.user = user;
		this.password = password;
		this.passwordConf = passwordConf;
		this.email = email;
		this.isValid = false;
		this.wasValidated = false;
	}

	public void setValidity(boolean valid) {
		this.isValid = valid;
		this.wasValidated = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(password);
		dest.writeString(passwordConf);
		dest.writeString(email);
		dest.writeByte((byte) (isValid ? 1 : 0));
		dest.writeByte((byte) (!wasValidated ? 0 : 1));
	}

	public static final Creator<RegistrationParameters> CREATOR = new RegistrationParametersCreator();

	protected RegistrationParameters(Parcel in) {
		this.user = in.readString();
		this.password = in.readString();
		this.passwordConf = in.readString();
		this.email = in.readString();
		this.isValid = in.readByte() != 0;
		this.wasValidated = in.readByte() != 0;
	}
}
