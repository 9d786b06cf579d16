package unique.packagename.sip;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;

/**
 * Base of the media manager: it takes no part in the SIP stack's life unless a subclass overrides a listener
 * method.
 */
public abstract class AbstractSipMediaManager implements ISipMediaManager {

	@Override
	public void onRegistrationStarted(ISipManager manager) {
	}

	@Override
	public void onRegistrationResult(ISipManager manager, int rc, int previousRc, String message) {
	}

	@Override
	public void onReady(ISipManager manager) {
	}

	@Override
	public void onOpen(ISipManager manager) {
	}

	@Override
	public void onClose(ISipManager manager) {
	}

	@Override
	public void onAccounts(ISipManager manager) {
	}
}
