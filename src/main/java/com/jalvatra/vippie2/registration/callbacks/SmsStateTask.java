/*
 * Applies the SMS send result on the presenter: success sets state 2, and failure calls
 * resetState.
 */
package com.jalvatra.vippie2.registration.callbacks;

class SmsStateTask implements Runnable {

	final RegistrationEventHandler owner;
	final Boolean success;

	SmsStateTask(RegistrationEventHandler owner, Boolean success) {
		this.owner = owner;
		this.success = success;
	}

	@Override
	public void run() {
		// Auto-unboxing here throws NullPointerException if the handler passed a null success.
		if (success) {
			owner.presenter.stateMachine.setState(2);
		}
		else {
			owner.presenter.resetState();
		}
	}

}
