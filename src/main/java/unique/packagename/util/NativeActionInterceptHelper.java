package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

/**
 * Turns a call from the native dialer or a tel: link (ACTION_CALL, ACTION_DIAL or ACTION_VIEW with a
 * tel: number) into a paid call of the app to that number.
 */
public class NativeActionInterceptHelper {

	private final Activity mActivity;

	public NativeActionInterceptHelper(Activity activity) {
		mActivity = activity;
	}

	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		if (data == null || !"tel".equals(data.getScheme()) || !(Intent.ACTION_CALL.equals(action)
				|| Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action))) {
			return;
		}
		String number = data.getSchemeSpecificPart().replaceAll("[^\\d+]", "");
		if (number.length() > 0) {
			CallActivity.makeOutgoingSipToGsmCall(mActivity, new SipUri(number).buildFormattedUri(), null);
		}
	}
}
