/*
 * Helpers for registration: generating a random password, checking password strength, validating a
 * four-digit numeric code, and matching user ID strings against regular expressions. generatePass
 * draws random strings until isPassOk accepts one.
 */
package unique.packagename.registration;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationUtils {
	private static final int LOWER_CODE_VALUE = 1000;
	private static final int UPPER_CODE_VALUE = 9999;

	public static String generatePass() {
		// Pool of 70 characters: 25 lowercase, 25 uppercase and the ten digits listed twice, so
		// about 20/70 of draws are digits.
		String srcPassword = new StringBuilder().append("abcdefghijklmnopqrstuwxyz").append("12345678901234567890").append("ABCDEFGHIJKLMNOPQRSTUWXYZ").toString();
		Random rand = new SecureRandom();
		int passLen = 13;
		boolean passOk = false;
		int count = 0;
		String password = "";
		// Retries a fresh 13-character draw until it has an upper, a lower and a digit; count
		// records how many tries it took.
		do {
			password = "";
			for (int i = 0; i < passLen; i++) {
				int randVal = rand.nextInt(srcPassword.length());
				password += srcPassword.charAt(randVal);
			}
			count++;
			passOk = isPassOk(password);
		} while (!passOk);

		System.out.println("pass generation count " + count);
		return password;
	}

	/**
	 * Each check stops at its first match; an empty string has none and returns false.
	 */
	public static boolean isPassOk(String password) {

		boolean hasUpper = false;
		for (char c : password.toCharArray()) {
			if (Character.isUpperCase(c)) {
				hasUpper = true;
				break;
			}
		}

		boolean hasLower = false;
		for (char c : password.toCharArray()) {
			if (Character.isLowerCase(c)) {
				hasLower = true;
				break;
			}
		}

		boolean hasDigit = false;
		for (char c : password.toCharArray()) {
			if (Character.isDigit(c)) {
				hasDigit = true;
				break;
			}
		}

		if (hasUpper && hasLower && hasDigit) {
			return true;
		}
		return false;
	}

	public static boolean isCodeValid(String code) {
		boolean isValid = false;
		int numberCode = 0;
		try {
			numberCode = Integer.parseInt(code);

		} catch (Exception e) {

		}
		// A failed parse, including null, leaves 0, which is below 1000 and so is invalid. "0999"
		// parses to 999 and fails; "+1234" parses to 1234 and passes.
		if (numberCode >= LOWER_CODE_VALUE && numberCode <= UPPER_CODE_VALUE) {
			isValid = true;
		}
		return isValid;
	}
	

	public static boolean containsOnlyLetersAndNumbers(String stringToTest) {
		// The string must start with a letter, and each later letter or digit may be preceded by a
		// single dot or underscore, so "a.b_1" matches while "a..b", "a_" and "1a" do not.
		Pattern pattern = Pattern.compile("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*");
	    Matcher matcher = pattern.matcher(stringToTest);
		return matcher.matches();
	}
	
	public static boolean containsOnlyVippieIdChars(String stringToTest) {
		Pattern pattern = Pattern.compile("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*"); //Vippie ID can't start with a digit
	    Matcher matcher = pattern.matcher(stringToTest);
		return matcher.matches();
	}
	
	public static boolean startsWithNumber(String stringToTest) {
		// matches() needs the whole string to be digits followed by word characters, so "12ab" is
		// true but "12a.b" is false.
		Pattern pattern = Pattern.compile("^[0-9]{1,}\\w*");
	    Matcher matcher = pattern.matcher(stringToTest);
		return matcher.matches();
	}
}
