package com.jalvatra.vippie2;

import android.app.TabActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base activity with tabs. Provides functionality common to
 * activities with tabs.
 */
public class VippieTabsActivity extends TabActivity {

	private static AppState appState;
	/**
	 * Helper for initialization and deinitialization purposes.
	 */
	private final LifecycleHelper lifecycleHelper = new LifecycleHelper();
	private PauseHelper pauseHelper = new PauseHelper();	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same window setup as VippieActivity: keyboard hidden on start, pan instead of resize,
		// RGBA_8888 format.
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
	

	@Override 
	protected void onPause() {
		super.onPause();
		// Cleanup runs only when finishing, not on an ordinary pause.
		if (isFinishing()) {
			pauseHelper.cleanup();
		}
	}
	
}
