package unique.packagename.service;

/**
 * Work that needs the running SipService; IServiceExecutor runs it on the service's thread.
 */
public abstract class ServiceRunnable {

	public abstract void run(SipService service);
}
