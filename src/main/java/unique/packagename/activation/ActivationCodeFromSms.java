package unique.packagename.activation;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the activation code from the newest SMS of the inbox.
 */
public class ActivationCodeFromSms {

	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	private static final Pattern CODE = Pattern.compile("code\\D*(\\d{4,8})", Pattern.CASE_INSENSITIVE);

	/** the code of the newest message, or null */
	public String readActivationCodeFromInbox(Activity activity) {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(INBOX, new String[] { "body" }, null, null, "date DESC");
			if (cursor != null && cursor.moveToFirst()) {
				return findCode(cursor.getString(0));
			}
		} catch (RuntimeException e) {
			Log.w("ActivationCodeFromSms: cannot read the inbox", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** the digits after "code" in the text, or null */
	static String findCode(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = CODE.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
