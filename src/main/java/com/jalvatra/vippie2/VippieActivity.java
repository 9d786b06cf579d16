package com.jalvatra.vippie2;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base activity providing common lifecycle handling.
 */
public class VippieActivity extends Activity {

	private static AppState appState;
	/**
	 * Helper for initialization and deinitialization purposes.
	 */
	private final LifecycleHelper lifecycleHelper = new LifecycleHelper();
	private PauseHelper pauseHelper = new PauseHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The soft keyboard stays hidden when the activity starts, and the window pans rather than
		// resizes when it does open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		AppState state = appState;

		/*
		 * Register with the lifecycle helper.
		 */
		lifecycleHelper.register(this);
	}

	@Override
	protected void onDestroy() {
		/*
		 * Notify LifecycleHelper that activity is getting destroyed.
		 */
		lifecycleHelper.release();
		super.onDestroy();
	}

	/**
	 * Gets activity's context.
	 * 
	 * @return activity's context.
	 */
	public final Context getActivityContext() {
		return this;
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// Cleanup runs only when the activity is finishing, not on every pause.
		if (isFinishing()) {
			pauseHelper.cleanup();
		}
	}
}
