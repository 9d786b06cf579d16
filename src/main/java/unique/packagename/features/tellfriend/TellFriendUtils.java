package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.vippie2.R;

import com.jalvatra.util.Log;

/**
 * Opens the e-mail or SMS app to tell friends about the app.
 */
public final class TellFriendUtils {

	private final Activity mActivity;

	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}

	/** opens the SMS app with an invitation to the app for the number */
	public void tellBySms(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", mActivity.getString(R.string.tell_friend_sms, mActivity.getString(R.string.app_name)));
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("TellFriendUtils: no SMS app", e);
		}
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
