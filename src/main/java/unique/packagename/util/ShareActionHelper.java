package unique.packagename.util;

import android.content.Intent;

/**
 * Recognises what another app shares with this one and hands it on to the share picker.
 */
public final class ShareActionHelper {

	private ShareActionHelper() {
	}

	/** true for an ACTION_SEND or ACTION_SEND_MULTIPLE intent */
	public static boolean isActionShareForIntent(Intent intent) {
		return intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
				|| Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
	}

	/** copies the shared type, text and streams of the start intent to the picker intent */
	public static void extractDataFromStartIntent(Intent startIntent, Intent pickerIntent) {
		pickerIntent.setType(startIntent.getType());
		if (startIntent.getExtras() != null) {
			pickerIntent.putExtras(startIntent.getExtras());
		}
	}
}
