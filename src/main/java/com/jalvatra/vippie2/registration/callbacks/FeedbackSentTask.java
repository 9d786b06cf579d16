/*
 * Posted by feedbackSent, it shows one long toast on the presenter's activity whose text depends
 * on the success flag captured at posting time.
 */
package com.jalvatra.vippie2.registration.callbacks;

import android.widget.Toast;

import com.jalvatra.vippie2.R;

class FeedbackSentTask implements Runnable {

	final RegistrationEventHandler owner;
	final boolean success;

	FeedbackSentTask(RegistrationEventHandler owner, boolean success) {
		this.owner = owner;
		this.success = success;
	}

	@Override
	public void run() {
		Toast toast;
		// True selects registration_we_will_get and false selects registration_we_will_get_error;
		// both branches build the toast the same way, so only the text differs.
		if (success) {
			toast = Toast.makeText(owner.presenter.activity, owner.presenter.getText(R.string.registration_we_will_get),
			                       Toast.LENGTH_LONG);
		}
		else {
			toast = Toast.makeText(owner.presenter.activity,
			                       owner.presenter.getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
		}
		toast.show();
	}
}
