package unique.packagename;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the app close all its open activities at once (exit, log out): each activity registers
 * its handler while it lives.
 */
public class ActivityFinishRequestHandler {

	private static final List<ActivityFinishRequestHandler> sHandlers = new ArrayList<ActivityFinishRequestHandler>();

	private Activity mActivity;

	public void init(Activity activity) {
		mActivity = activity;
		synchronized (sHandlers) {
			sHandlers.add(this);
		}
	}

	public void destroy() {
		synchronized (sHandlers) {
			sHandlers.remove(this);
		}
		mActivity = null;
	}

	/** finishes every activity that is still open */
	public static void finishAll() {
		List<ActivityFinishRequestHandler> handlers;
		synchronized (sHandlers) {
			handlers = new ArrayList<ActivityFinishRequestHandler>(sHandlers);
		}
		for (ActivityFinishRequestHandler handler : handlers) {
			if (handler.mActivity != null) {
				handler.mActivity.finish();
			}
		}
	}
}
