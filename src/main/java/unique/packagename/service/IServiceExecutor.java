package unique.packagename.service;

/**
 * Runs work on the SIP service's thread, starting the service first when it is not running.
 */
public interface IServiceExecutor {

	void execute(ServiceRunnable runnable);
}
