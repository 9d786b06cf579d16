package unique.packagename.dialer;

import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileProvider;

/**
 * Shows the user's own state in an icon: the presence status while registered to SIP, offline
 * otherwise. Once its listener is registered it follows the registration results.
 */
public class StateIconHandler implements ISipManager.SipManagerListener {

	private final ImageView mIcon;

	public StateIconHandler(ImageView icon) {
		mIcon = icon;
	}

	public void registerSipListener() {
		VippieApplication.getSipManager().registerListener(this);
	}

	public void unregisterSipListener() {
		VippieApplication.getSipManager().unregisterListener(this);
	}

	public void updateRegistrationStatus() {
		if (VippieApplication.getSipManager().isRegistered()) {
			mIcon.setImageResource(MyProfileProvider.getPresenceIcon(MyProfileProvider.getProfile().getPresenceStatus()));
		} else {
			mIcon.setImageResource(R.drawable.presence_offline);
		}
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int rc, int previousRc, String message) {
		// Results may come from the SIP thread: the icon is updated on the UI thread.
		mIcon.post(new Runnable() {

			@Override
			public void run() {
				updateRegistrationStatus();
			}
		});
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onReady(ISipManager sipManager) {
	}

	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}

	@Override
	public void onAccounts(ISipManager sipManager) {
	}
}
