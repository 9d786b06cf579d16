/*
 * Posted by RegistrationEventHandler.accountActivated. When run, it resolves a user id from the
 * stored email and code, then hands that id, along with the login, password and email, to
 * showAccountActivated.
 */
package com.jalvatra.vippie2.registration.callbacks;

class AccountActivatedTask implements Runnable {

	final RegistrationEventHandler owner;
	final String email;
	final String code;
	final String login;
	final String password;

	AccountActivatedTask(RegistrationEventHandler owner, String email, String code, String login, String password) {
		this.owner = owner;
		this.email = email;
		this.code = code;
		this.login = login;
		this.password = password;
	}

	@Override
	public void run() {
		String userId = owner.presenter.resolveOwner(email, code);
		owner.presenter.showAccountActivated(login, password, email, "", userId);
	}
}
