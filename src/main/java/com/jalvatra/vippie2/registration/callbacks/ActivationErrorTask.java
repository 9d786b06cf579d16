/*
 * Posted on an account activation error, it sets the presenter's state machine to state 2, as
 * SmsPendingTask does.
 */
package com.jalvatra.vippie2.registration.callbacks;

class ActivationErrorTask implements Runnable {

	final RegistrationEventHandler owner;

	ActivationErrorTask(RegistrationEventHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.presenter.stateMachine.setState(2);
	}
}
