package unique.packagename.service;

import unique.packagename.VippieApplication;

/**
 * Gives the executor of the SIP service: the app's SipManager, which owns the service.
 */
public class ServiceExecutorProvider {

	private ServiceExecutorProvider() {
	}

	public static IServiceExecutor getServiceExecutor() {
		return VippieApplication.getSipManager();
	}
}
