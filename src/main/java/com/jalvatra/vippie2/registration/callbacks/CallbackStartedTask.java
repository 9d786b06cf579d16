/*
 * Posted when a callback starts: shows the registration_callback_started text as a long toast on
 * the presenter's activity, then moves the state machine to state 7.
 */
package com.jalvatra.vippie2.registration.callbacks;

import android.widget.Toast;

import com.jalvatra.vippie2.R;

class CallbackStartedTask implements Runnable {

	final RegistrationEventHandler owner;

	CallbackStartedTask(RegistrationEventHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Toast.makeText(owner.presenter.activity, owner.presenter.getText(R.string.registration_callback_started),
		               Toast.LENGTH_LONG).show();
		owner.presenter.stateMachine.setState(7);
	}
}
