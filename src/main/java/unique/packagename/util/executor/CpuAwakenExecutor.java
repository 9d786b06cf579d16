/*
 * Executes each posted Runnable on the worker thread while keeping the CPU awake.
 */
package unique.packagename.util.executor;

import android.content.Context;

public class CpuAwakenExecutor extends CpuAwakenActionExecutor<Runnable> {

	public CpuAwakenExecutor(Context context) {
		super(context);
	}

	@Override
	public void onExecute(Runnable action) {
		action.run();
	}

}
