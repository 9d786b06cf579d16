package unique.packagename.features.tellfriend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.util.Log;

/**
 * Opens the e-mail app.
 */
public final class TellFriendUtils {

	private TellFriendUtils() {
	}

	/** opens a new e-mail for the mailto: address (with its subject and body, if given) */
	public static void sendEmail(Context context, String mailto) {
		try {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto)));
		} catch (ActivityNotFoundException e) {
			Log.w("TellFriendUtils: no e-mail app", e);
		}
	}
}
