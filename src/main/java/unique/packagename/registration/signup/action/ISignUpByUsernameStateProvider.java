/*
 * Declares the callbacks that the username sign-up and login handler reports to. onStart comes
 * before each request, one outcome method follows per server reply, and onEnd closes the step.
 * Connection and unknown errors come from the base provider.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public interface ISignUpByUsernameStateProvider extends IBaseRegistrationProvider {

	public void onWaitingForActivation(RegistrationParameters parameters, RegistrationNumber number);

	public void onAccount(String username, String password, String msisdn, RegistrationNumber number);

	public void onTooManyDevices();

	public void onNotActivated();

	public void onWrongUserPass();

	public void onWrongEmail(String email);

	public void onUsedEmail(String email);

	public void onUsedVippieId(String user);

	public void onEnd();
	public void onStart();

}
