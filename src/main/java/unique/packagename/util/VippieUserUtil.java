package unique.packagename.util;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.RegistrationUtils;

/**
 * Checks of the user id and password a user types.
 */
public final class VippieUserUtil {

	private static final int MIN_ID_LENGTH = 3;
	private static final int MIN_PASS_LENGTH = 6;

	private VippieUserUtil() {
	}

	/** R.string.set_username_msg_username_correct for a good id, else the string telling what is wrong */
	public static int isVippieIdValidWithExplain(String id) {
		if (id == null || id.length() < MIN_ID_LENGTH) {
			return R.string.set_username_msg_username_is_to_short;
		}
		if (RegistrationUtils.startsWithNumber(id) || Character.isDigit(id.charAt(0))) {
			return R.string.set_username_msg_username_can_t_start_with_number;
		}
		if (!RegistrationUtils.containsOnlyVippieIdChars(id)) {
			return R.string.set_username_msg_only_letters_and_numbers;
		}
		return R.string.set_username_msg_username_correct;
	}

	public static boolean isPasswordLongEnough(String password) {
		return password != null && password.length() >= MIN_PASS_LENGTH;
	}

	/** long enough, with an upper-case letter, a lower-case letter and a digit */
	public static boolean isValidPassword(String password) {
		return isPasswordLongEnough(password) && RegistrationUtils.isPassOk(password);
	}
}
