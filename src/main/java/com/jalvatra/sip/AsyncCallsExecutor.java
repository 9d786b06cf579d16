/*
 * Contract for posting call work and runnables to a background executor, including a diagnostic
 * check of which thread the caller is on.
 */
package com.jalvatra.sip;

public interface AsyncCallsExecutor {
	public void endCall(Call call);
	public void checkMainThread(String code);
	public void post(Runnable runnable);
}
