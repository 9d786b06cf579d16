/*
 * Receives registration events and turns most of them into small Runnable tasks posted on the
 * presenter's uiHandler, each with a label naming the event. Every task keeps this handler as its
 * owner and reaches the presenter through its presenter field. registrationComplete is the one
 * event handled directly on the calling thread, and onReset, onClosed and onIdle do nothing.
 */
package com.jalvatra.vippie2.registration.callbacks;

class RegistrationEventHandler implements RegistrationEvents {

	final PhoneSignUpFragment presenter;

	RegistrationEventHandler(PhoneSignUpFragment presenter) {
		this.presenter = presenter;
	}

	@Override
	public void accountAlreadyExists(String number, String countryCode, String name, String email) {
		// Arguments are handed over by position: name, email, number and countryCode fill the
		// task's email, code, login and password fields, in that order.
		presenter.uiHandler.post(new AccountAlreadyExistsTask(this, name, email, number, countryCode),
		                         "onAccountAlreadyExists");

	}

	@Override
	public void badlyDeactivatedAccount() {
		presenter.uiHandler.post(new BadlyDeactivatedAccountTask(this), "onBadlyDeactivatedAccount");
	}

	@Override
	public void apiErrorSmsSentError() {
		presenter.uiHandler.post(new ApiErrorSmsSentTask(this), "onApiErrorSmsSentError");
	}

	@Override
	public void wrongNumberSmsSentError() {
		presenter.uiHandler.post(new WrongNumberSmsSentTask(this), "onWrongNumberSmsSentError");
	}

	@Override
	public void blacklistedNumberSmsSentError() {
		presenter.uiHandler.post(new BlacklistedNumberSmsSentTask(this), "onBlacklistedNumberSmsSentError");
	}

	@Override
	public void connectionError() {
		presenter.uiHandler.post(new ConnectionErrorTask(this), "onConnectionError");
	}

	/**
	 * No UI work is done for reset, close or idle events.
	 */
	@Override
	public void onReset() {
	}

	@Override
	public void onClosed() {
	}

	@Override
	public void tooManySmsRequests() {
		presenter.uiHandler.post(new TooManySmsRequestsTask(this), "onTooManySmsRequests");
	}

	@Override
	public void wrongAuthorizationCode() {
		presenter.uiHandler.post(new WrongAuthorizationCodeTask(this), "onWrongAuthorizationCode");
	}

	@Override
	public void tooManyAuthorizationAttempts() {
		presenter.uiHandler.post(new TooManyAuthorizationAttemptsTask(this), "onTooManyAuthorizationAttempts");
	}

	@Override
	public void smsState(final Boolean success) {
		// success stays boxed here; SmsStateTask unboxes it when run, so a null surfaces as a
		// NullPointerException inside the posted task rather than at this call.
		presenter.uiHandler.post(new SmsStateTask(this, success), "onSmsState");
	}

	@Override
	public void smsPending() {
		presenter.uiHandler.post(new SmsPendingTask(this), "onSmsPending");
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void accountActivated(String number, String countryCode, String name, String email) {
		// Same positional hand-over as accountAlreadyExists: name and email become the task's
		// email and code, while number and countryCode become its login and password.
		presenter.uiHandler.post(new AccountActivatedTask(this, name, email, number, countryCode), "onAccountActivated");
	}

	@Override
	public void registrationComplete() {
		// Not posted: the flag is set first so that onRegistrationComplete, called right away on
		// the caller's thread, already sees registrationComplete as true.
		presenter.registrationComplete = true;
		presenter.onRegistrationComplete();

	}

	@Override
	public void feedbackSent(boolean success) {
		presenter.uiHandler.post(new FeedbackSentTask(this, success), "onFeedbackSent");
	}

	@Override
	public void callbackStarted() {
		presenter.uiHandler.post(new CallbackStartedTask(this), "onCallbackStarted");
	}

	@Override
	public void accountActivationError() {
		presenter.uiHandler.post(new ActivationErrorTask(this), "onAccountActivationError");
	}

	@Override
	public void alreadyExistNumberError() {
		presenter.uiHandler.post(new AlreadyExistNumberErrorTask(this), "onAlreadyExistNumberError");
	}

	@Override
	public void alreadyAssignedNumberError() {
		presenter.uiHandler.post(new AlreadyAssignedNumberErrorTask(this), "onAlreadyAssignedNumberError");
	}
}
