/*
 * Recognises centrex codes as three-character keys that begin with "*".
 */
package unique.packagename.sip;

public class PhoneNumberCentrex {

	public static boolean isCentrexCode(String key) {
		// For example "*12" matches, while "*1" or "*123" do not; a null key throws
		// NullPointerException.
		if ((key.startsWith("*")) && (key.length() == 3)) {
			return true;
		}
		return false;
	}
}
