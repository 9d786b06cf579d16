/*
 * Receives the stop message on the looper of the thread that created it. For MSG_STOP it cancels
 * the linked SOAP task with interruption, unless it is already cancelled.
 */
package unique.packagename.http;

import android.os.Handler;
import android.os.Message;

class SoapRequestAsyncTaskHandler extends Handler {

	final SoapRequestAsyncTask task;

	SoapRequestAsyncTaskHandler(SoapRequestAsyncTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SoapRequestAsyncTask.MSG_STOP:
			if (!task.isCancelled()) {
				task.cancel(true);
			}
			break;
		}

		super.handleMessage(msg);
	}
}
