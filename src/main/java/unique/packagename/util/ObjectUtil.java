package unique.packagename.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Carries a Parcelable (a SipUri or one of its subclasses) in a String extra: the parcel's bytes
 * in Base64, with the class name, so the subclass comes back.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	public static String objectToString(Object object) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable((Parcelable) object, 0);
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} finally {
			parcel.recycle();
		}
	}

	public static <T> T stringToObject(String string, Class<T> type) {
		byte[] bytes = Base64.decode(string, Base64.NO_WRAP);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return type.cast(parcel.readParcelable(type.getClassLoader()));
		} finally {
			parcel.recycle();
		}
	}
}
