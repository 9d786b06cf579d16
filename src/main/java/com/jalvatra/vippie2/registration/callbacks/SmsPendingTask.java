/*
 * Posted while an SMS is pending; it sets the presenter's state machine to state 2.
 */
package com.jalvatra.vippie2.registration.callbacks;

class SmsPendingTask implements Runnable {

	final RegistrationEventHandler owner;

	SmsPendingTask(RegistrationEventHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.presenter.stateMachine.setState(2);
	}
}
