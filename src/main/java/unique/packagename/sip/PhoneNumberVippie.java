package unique.packagename.sip;

/**
 * PhoneNumber's normalization under the names the app's callers use, with a given country
 * code in place of the settings' prefix where they pass one.
 */
public class PhoneNumberVippie extends PhoneNumber {

	public static synchronized String normalizeNumber(String number) {
		return normalize(number);
	}

	public static synchronized String normalizeNumber(String number, String countryCode) {
		setDefaultPrefix(countryCode);
		try {
			return normalize(number);
		} finally {
			setDefaultPrefix(null);
		}
	}

	/**
	 * The number as typed without its country code: "+48 600 100 200" with "48" gives "600100200".
	 */
	public static String getRawNumber(String number, String countryCode) {
		String normalized = normalizeNumber(number, countryCode);
		if (normalized != null && countryCode != null && normalized.startsWith(countryCode)) {
			return normalized.substring(countryCode.length());
		}
		return normalized;
	}
}
