/*
 * Keeps the CPU awake for a bounded time by holding a partial wake lock that a timer later
 * releases. acquire creates the lock if needed, adds a hold and restarts the countdown. release
 * drops every hold and cancels the pending timer. The lock, timer and current task are shared
 * state guarded by the instance monitor, and ReleaseTimerTask calls back into onReleaseTimerFired
 * from the timer thread.
 */
package com.jalvatra.vippie2.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class CpuWakeLock {
	private PowerManager.WakeLock wakeLock;
	private Context context;
	private Timer timer;
	private TimerTask releaseTask;

	public CpuWakeLock(Context context) {
		this.context = context;
	}

	private void initWakeLock() {
		if (wakeLock == null) {
			Logger.info("CpuWakeLock initializing");
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
		}
	}
	
	/**
	 * Each call adds one hold to the wake lock, which is reference-counted by default, and
	 * replaces the timer, so the latest timeout wins. Example: acquire(5000) followed by
	 * acquire(2000) leaves two holds and one timer that fires 2000 ms after the second call and
	 * releases both holds.
	 */
	public synchronized void acquire(long timeout) {
		Logger.info(String.format("CpuWakeLock acquiring for %d ms...", timeout));
		try {
			initWakeLock();
			wakeLock.acquire();
			Logger.warn("CpuWakeLock acquired");
			scheduleRelease(timeout);
		} catch(Exception e) {
			Logger.debug("CpuWakeLock error acquiring wake lock: " + e);
		}
	}
	
	private void clearWakeLockIfFree() {
		if(!wakeLock.isHeld()) {
			wakeLock = null;
		}
	}
	
	public synchronized void release() {
		Logger.info("CpuWakeLock: releasing wake lock until ref count is zero");
		if(wakeLock != null) {
			try {
				// Looping drops every hold the reference count has built up, not just one.
				while(wakeLock.isHeld()) {
					wakeLock.release();
				}
				Logger.error("CpuWakeLock: wake lock released");
			} catch(Exception e) {
				Logger.debug("CpuWakeLock error releasing wake lock: " + e);
			}
			clearWakeLockIfFree();
			cancelRelease();
		} else {
			Logger.info("CpuWakeLock: no wake lock");
		}
	}

	/**
	 * Each schedule needs a new Timer because a cancelled Timer rejects new tasks. A negative
	 * timeout makes schedule throw; the catch then clears the fields, and the lock stays held
	 * until release is called.
	 */
	private synchronized void scheduleRelease(long timeout) {
		cancelRelease();
		Logger.info("CpuWakeLock scheduling relase timer...");
		timer = new Timer();
		releaseTask = new ReleaseTimerTask(this);
		try {
			timer.schedule(releaseTask, timeout);
			Logger.warn(String.format("CpuWakeLock relase timer scheduled for %d ms", timeout));
		} catch(Exception e) {
			Logger.debug("CpuWakeLock release timer schedule error: " + e);
			clearTimer();
		}
	}
	
	private synchronized void cancelRelease() {
		Logger.info("CpuWakeLock cancelling relase timer");
		if(timer != null) {
			try {
				timer.cancel();
				Logger.warn("CpuWakeLock relase timer cancelled");
			} catch(Exception e) {
				Logger.debug("CpuWakeLock relase timer cancel error: " + e);
			}
			clearTimer();
		} else {
			Logger.info("CpuWakeLock no relase timer scheduled");
		}
	}
	
	/**
	 * Clearing releaseTask makes any task already running fail the identity check in
	 * onReleaseTimerFired.
	 */
	private void clearTimer() {
		timer = null;
		releaseTask = null;
	}
	
	// Only the most recently scheduled task may release the lock.
	synchronized void onReleaseTimerFired(TimerTask task) {
		if(task == releaseTask) {
			Logger.info("CpuWakeLock relase timer launched");
			// Cancelling first stops this task's timer thread once the task returns, and release()
			// then finds no timer left to cancel.
			cancelRelease();
			release();
		}
	}
}
