package unique.packagename.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets a screen show over the lock screen and wake the device (a call, an opened chat).
 */
public final class KeyguardUtil {

	private KeyguardUtil() {
	}

	/** While the screen is shown: over the lock screen, screen turned on and kept on. */
	public static void addPermanentUnlockParams(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Over the lock screen, turning the screen on and dismissing an unsecured keyguard. */
	public static void addUnlockParams(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
}
