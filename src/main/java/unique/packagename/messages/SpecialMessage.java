/*
 * Detects messages that contain a tilde standing alone, e.g. "a~b" is special while "a~~b" is not.
 */
package unique.packagename.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialMessage {
    private static final String SINGLE_TILDE_REGEX = "(?<!~)~(?!~)";
    private static final Pattern SPECIAL_MESSAGE_PATTERN = Pattern.compile(SINGLE_TILDE_REGEX);

    public static boolean isSpecialMessage(String message) {
        final Matcher matcher = SPECIAL_MESSAGE_PATTERN.matcher(message);
        return matcher.find();
    }
}
