package unique.packagename.calling;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that holds its owner weakly and drops messages once the owner is gone.
 */
public abstract class WeakHandler<T> extends Handler {

	private final WeakReference<T> mReference;

	public WeakHandler(T reference) {
		mReference = new WeakReference<T>(reference);
	}

	@Override
	public final void handleMessage(Message msg) {
		T reference = mReference.get();
		if (reference != null) {
			handleMessage(msg, reference);
		}
	}

	public abstract void handleMessage(Message msg, T reference);
}
