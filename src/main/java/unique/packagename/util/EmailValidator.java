/*
 * Checks email text against Android's built-in address pattern. EMAIL_INVALID is the string
 * resource for the error message.
 */
package unique.packagename.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.jalvatra.vippie2.R;

public class EmailValidator
{
    public static final int EMAIL_INVALID = R.string.registration_invalid_email;

    public static final boolean isValidEmail(String email)
    {
        // Null or empty input fails before the pattern is applied.
        return !(TextUtils.isEmpty(email)) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
