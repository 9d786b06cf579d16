package unique.packagename.sip;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

/**
 * Class with some operations for phone numbers. Static methods only.
 *
 */
public class PhoneNumber {

	private static String sDefaultPrefix;
	/**
	 * Normalized numbers starting with any of these get no "+".
	 */
	private static final String[] skipChars = { "+", "*", "00" };

	/**
	 * With default prefix "44", "600 123 456" normalizes to "44600123456" and is returned as
	 * "+44600123456".
	 */
	public static String normalizeAndAddPlus(String number) {
		String normalizedNumber = normalize(number);
		if (normalizedNumber != null) {
			for (String str : skipChars)
				if (normalizedNumber.startsWith(str))
					return normalizedNumber;

			return "+" + normalizedNumber;
		} else
			return number;
	}

	/**
	 * Normalize number.
	 */
	public static String normalize(String number) {
		// Blank input is returned unchanged.
		if (!StringUtils.isNullOrEmptyWhenTrimmed(number)) {
			number = removeIllegalCharacters(number);
			StringBuffer reformatted = new StringBuffer(number);

			if (reformatted.length() > 0)
				if (PhoneNumber.checkFirstCharacterFirstPass(reformatted) == '0')
					if (reformatted.length() > 0)
						PhoneNumber.checkFirstCharacterSecondPass(reformatted);

			if (reformatted.length() > 0)
				PhoneNumber.checkLastCharacter(reformatted);

			number = reformatted.toString();
		}

		return number;
	}

	private static String removeIllegalCharacters(String phoneNumber) {
		Character firstCharacter = null;
		Character lastCharacter = null;

		final char[] leadingCharacters = { '+', '*' };
		final char[] endingCharacters = { '#' };

		if (phoneNumber.length() > 0) {
			firstCharacter = phoneNumber.charAt(0);

			if (phoneNumber.length() > 1) {
				lastCharacter = phoneNumber.charAt(phoneNumber.length() - 1);
			}
		}

		// Only digits remain. A leading '+' or '*' and a trailing '#' are added back, so "+1 (555)
		// 01#" becomes "+155501#".
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		StringBuffer sb = new StringBuffer(phoneNumber.length() + 2);

		if (firstCharacter != null && contains(firstCharacter, leadingCharacters)) {
			sb.append(firstCharacter);
		}

		sb.append(phoneNumber);

		if (lastCharacter != null && contains(lastCharacter, endingCharacters)) {
			sb.append(lastCharacter);
		}

		phoneNumber = sb.toString();
		return phoneNumber;
	}

	/**
	 * Simple lookup function to see if the character is included in an array.
	 * 
	 * @param c
	 *            - input character.
	 * @param characterArray
	 *            - array of characters.
	 * 
	 * @return true - if input character is included in characterArray.
	 */
	private static boolean contains(char c, char[] characterArray) {
		boolean contains = false;

		for (char element : characterArray) {
			if (c == element) {
				contains = true;
				break;
			}
		}

		return contains;
	}

	/**
	 * First pass of checking/appending numbers to the first character of number.
	 * 
	 * @param phoneNumber
	 *            - String buffer with phone number.
	 * 
	 * @return the first character in phone number
	 */
	private static char checkFirstCharacterFirstPass(StringBuffer phoneNumber) {
		char firstCharacter = phoneNumber.charAt(0);

		switch (firstCharacter) {
		// The '+' is removed and execution falls through to break. The digits after it get no
		// prefix and no second pass.
		case '+': // Fall through
			phoneNumber.delete(0, 1);
		case '*':
		case '9':
			break;
		case '0':
			// Only '0' triggers the second pass in normalize.
			phoneNumber.delete(0, 1);
			break;
		default:
			// Any other first digit gets the default prefix.
			phoneNumber.insert(0, PhoneNumber.getDefaultPrefix());
			break;
		}

		return firstCharacter;
	}

	/**
	 * Second pass of checking/appending numbers to the first character of number.
	 * 
	 * @param phoneNumber
	 *            - String buffer with phone number.
	 * 
	 * @return the first character in phone number
	 */
	private static char checkFirstCharacterSecondPass(StringBuffer phoneNumber) {
		char firstCharacter = phoneNumber.charAt(0);

		switch (firstCharacter) {
		// A second leading '0' is removed, completing "00". Otherwise the prefix is added unless
		// the number starts with '*'.
		case '0':
			phoneNumber.delete(0, 1);
			break;
		case '*':
			// do nothing
			break;
		default:
			phoneNumber.insert(0, PhoneNumber.getDefaultPrefix());
			break;
		}

		return firstCharacter;
	}

	/**
	 * Check the last character of string buffer with phone number.
	 * 
	 * @param phoneNumber
	 *            - String buffer with phone number.
	 * 
	 * @return last character.
	 */
	private static char checkLastCharacter(StringBuffer phoneNumber) {
		int lastIndex = phoneNumber.length() - 1;
		char lastCharacter = phoneNumber.charAt(lastIndex);

		// Only a trailing '*' is dropped. A single "*" therefore becomes empty.
		switch (lastCharacter) {
		case '*':
			phoneNumber.delete(lastIndex, lastIndex + 1);
			break;
		default:
			break;
		}

		return lastCharacter;
	}

	public static void setDefaultPrefix(String prefix) {
		sDefaultPrefix = prefix;
	}

	private static String getDefaultPrefix() {
		// A prefix set here overrides the MSISDN prefix from settings. Setting null restores the
		// settings value.
		return (sDefaultPrefix != null) ? sDefaultPrefix : VippieApplication.getSettings().getMSISDNPrefix();
	}
}
