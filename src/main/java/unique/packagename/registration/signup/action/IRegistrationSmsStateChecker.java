/*
 * Callback that receives the SMS delivery status found for the udid that was looked up.
 */
package unique.packagename.registration.signup.action;

public interface IRegistrationSmsStateChecker {
	
	public void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state);

}
