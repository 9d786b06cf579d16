package unique.packagename.registration;

/**
 * Outcomes that both sign-up flows (by number, by user id) report.
 */
public interface IBaseRegistrationProvider {

	public void onConnectionError();

	public void seServerInternalError();

	public void onUnknownError();

	public void onBadlyDeactivatedAccount();
}
