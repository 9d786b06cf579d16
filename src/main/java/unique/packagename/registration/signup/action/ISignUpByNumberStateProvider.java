/*
 * Declares the callbacks a phone-number sign-up flow uses to report each outcome to its screen.
 * They cover the progress of the callback and SMS steps, errors about the number, the code or the
 * account, and the final account credentials. Shared error callbacks come from the extended base
 * registration provider.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;

public interface  ISignUpByNumberStateProvider extends IBaseRegistrationProvider {

	public void onCallbackStarted();

	public void onRegistrationStepOneResponse();
	
	public void onSmsState(Boolean state, RegistrationNumber number);

	public void onTooManyAuthorizationAttempts();

	public void onWrongAuthorizationCode();

	public void onAlreadyAssignedNumberError();

	public void onFeedbackSent(boolean success);
	
	public void onNoAccountForNumber(RegistrationNumber number);
	
	public void onAlreadyExistNumberError();

	public void onWrongNumberSmsSentError();

	public void onBlacklistedNumberSmsSentError(RegistrationNumber number);

	public void onApiErrorSmsSentError();
	
	public void onRedistrationStepTwoResponse();

	public void onSmsPending(RegistrationNumber number);
	
	public void onTooManySmsRequests(RegistrationNumber number);

	public void onCallbackUsed(RegistrationNumber number);

	/**
	 * Both account callbacks hand over login credentials together with the number used. One is for
	 * an account that already exists, and the other is for a newly activated one.
	 */
	public void onAccountAlreadyExists(String username, String password,
			RegistrationNumber number);

	public void onAccountActivationError();

	public void onAccountActivated(String username, String password,
			RegistrationNumber number);

}
