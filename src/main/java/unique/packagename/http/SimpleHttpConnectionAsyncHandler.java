/*
 * Receives the stop message on the looper of the thread that created it. For MSG_STOP it cancels
 * the linked task with interruption, unless the task is already cancelled.
 */
package unique.packagename.http;

import android.os.Handler;
import android.os.Message;

class SimpleHttpConnectionAsyncHandler extends Handler {
	final SimpleHttpConnectionAsync task;

	SimpleHttpConnectionAsyncHandler(SimpleHttpConnectionAsync task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SimpleHttpConnectionAsync.MSG_STOP:
			if (!task.isCancelled()) {
				task.cancel(true);
			}
			break;
		}

		super.handleMessage(msg);
	}
}
