package com.jalvatra.vippie2.registration.callbacks;

/**
 * Posted by RegistrationEventHandler.accountAlreadyExists. When run, it resolves a user id from
 * the stored email and code, then passes that id with the login, password and email to
 * showAccountAlreadyExists.
 */
class AccountAlreadyExistsTask implements Runnable {

	final RegistrationEventHandler owner;
	final String email;
	final String code;
	final String login;
	final String password;

	AccountAlreadyExistsTask(RegistrationEventHandler owner, String email, String code, String login, String password) {
		this.owner = owner;
		this.email = email;
		this.code = code;
		this.login = login;
		this.password = password;
	}

	@Override
	public void run() {
		String userId = owner.presenter.resolveOwner(email, code);
		owner.presenter.showAccountAlreadyExists(login, password, email, "", userId);
	}
}
