/*
 * Runs queued actions one at a time on a single worker thread. init starts the worker and must
 * come before post or postAtFront, which otherwise throw. Both enqueue and wake the worker through
 * the executor's own monitor, which guards the queue and the busy flag. The worker polls under
 * that monitor but runs each action outside it. onExecuting reports busy on the first post after
 * idle, and idle when the queue drains.
 */
package unique.packagename.util.executor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ActionExecutor<T> implements IActionExecutor<T> {
	private static final String TAG = "ActionExecutor";
	private ExecutorThread mExecutorThread;
	/**
	 * Filled by createQueue during construction, so an override runs before subclass fields are
	 * set and must not rely on them.
	 */
	Queue<T> mActions = createQueue();

	private boolean mExecuting;

	private T mCurrentAction;

	protected Queue<T> createQueue() {
		return new LinkedList<T>();
	}

	protected Queue<T> getQueue() {
		return mActions;
	}

	private class ExecutorThread extends Thread {
		final ActionExecutor<T> executor;
		private Object mLock;

		ExecutorThread(ActionExecutor<T> executor) {
			this.executor = executor;
			this.mLock = executor;
		}

		@Override
		public void run() {
			super.run();

			T action = null;

			while (!isInterrupted()) {

				action = waitForAction(action);
				if (isInterrupted()) {
					return;
				}
				executor.execute(action);
			}
		}

		private T waitForAction(T action) {
			synchronized (mLock) {
				while (true) {
					action = executor.mActions.poll();
					if (action != null) {
						return action;
					}
					try {
						// it is important that this part goes first!
						executor.notifyExecuting(false);
						mLock.wait();
					} catch (InterruptedException e) {
						interrupt();
						return action;
					}
				}
			}
		}
	}

	final void execute(T action) {
		mCurrentAction = action;

		try {
			onExecute(action);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			mCurrentAction = null;
		}
	}

	protected void onExecuting(boolean value) {

	}

	public abstract void onExecute(T action);

	public synchronized boolean containsActionsOfType(Class<? extends T> clazz) {
		for (T actionClazz : mActions) {
			if (isActionOfType(actionClazz, clazz)) {
				return true;
			}
		}

		return false;
	}

	protected boolean isActionOfType(T actionClazz, Class<? extends T> clazz) {
		return clazz.isAssignableFrom(actionClazz.getClass());
	}

	public synchronized void removeActionsOfType(Class<? extends T> clazz) {
		Iterator<T> itt = mActions.iterator();

		while (itt.hasNext()) {
			T actionClazz = itt.next();
			if (isActionOfType(actionClazz, clazz)) {
				itt.remove();
			}
		}
	}

	public synchronized void post(T action) {
		if (mExecutorThread == null) {
			throw new IllegalStateException("Executor not inited");
		}

		mActions.offer(action);

		String.format("ActionExecutor post action:%s current:%s total:%d", action, mCurrentAction,
				mActions.size());

		startExecuting();
	}

	private synchronized void startExecuting() {
		notifyExecuting(true);
		notifyAll();
	}

	/**
	 * Fires onExecuting only on a change: three quick posts give one true, and the next empty poll
	 * gives one false.
	 */
	final void notifyExecuting(boolean executing) {
		if (mExecuting != executing) {
			mExecuting = executing;
			onExecuting(executing);
		}
	}

	public synchronized void postAtFront(T action) {
		if (mExecutorThread == null) {
			throw new IllegalStateException("Executor not inited");
		}

		Queue<T> q = mActions;
		// The queue is replaced rather than mutated, so a reference taken earlier from getQueue
		// goes stale.
		mActions = createQueue();
		mActions.offer(action);
		mActions.addAll(q);

		String.format("ActionExecutor post at front action:%s current:%s total:%d", action, mCurrentAction,
				mActions.size());

		startExecuting();
	}

	public synchronized void init() {
		startExecutorThread();
	}

	public synchronized void destroy() {
		stopExecutorThread();
	}

	private void startExecutorThread() {
		if (mExecutorThread == null) {
			mExecutorThread = new ExecutorThread(this);
			mExecutorThread.start();
		}
	}

	private void stopExecutorThread() {
		if (mExecutorThread != null) {
			mExecutorThread.interrupt();
			mExecutorThread = null;
		}
	}
}
