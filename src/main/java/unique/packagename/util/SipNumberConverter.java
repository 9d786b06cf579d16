package unique.packagename.util;

/**
 * Tells phone numbers (outside the SIP network) from app logins.
 */
public final class SipNumberConverter {

	private SipNumberConverter() {
	}

	/**
	 * True for a phone number: digits only, with or without a leading "+".
	 */
	public static boolean isExternal(String number) {
		return number != null && number.matches("\\+?[0-9]+");
	}
}
