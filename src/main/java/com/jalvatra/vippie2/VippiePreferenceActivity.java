package com.jalvatra.vippie2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class VippiePreferenceActivity extends PreferenceActivity {

	private static AppState appState;

	/**
	 * Helper for initialization and deinitialization purposes.
	 */
	private final LifecycleHelper lifecycleHelper = new LifecycleHelper();
	private PauseHelper pauseHelper = new PauseHelper();	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
		// Cleanup runs only when the activity is finishing, not on an ordinary pause.
		if (isFinishing()) {
			pauseHelper.cleanup();
		}
	}

}
