package com.jalvatra.vippie2;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base list activity providing common lifecycle handling.
 */
public class VippieListActivity extends ListActivity {

	private static AppState appState;

	/**
	 * Helper for initialization and deinitialization purposes.
	 */
	private final LifecycleHelper lifecycleHelper = new LifecycleHelper();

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
}
