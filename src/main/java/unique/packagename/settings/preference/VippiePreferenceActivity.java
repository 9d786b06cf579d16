/*
 * Base for preference screens that need the support action bar. Each lifecycle step is forwarded
 * to a lazily created AppCompatDelegate in the order it expects, resume and pause set the
 * application's foreground flag, and a finish-request handler lives from onCreate to onDestroy.
 */
package unique.packagename.settings.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

import unique.packagename.ActivityFinishRequestHandler;
import unique.packagename.VippieApplication;

/**
 * Base of the settings screens (also of the per-chat custom notifications): a PreferenceActivity with the support action bar (through an
 * AppCompatDelegate), closed with the others when the app exits.
 */
public abstract class VippiePreferenceActivity extends PreferenceActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate inflates anything, otherwise
		// views come out without the support library's styling.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		finishRequestHandler.init(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
		String title = getStringTitle();
		// The action bar can be absent, depending on the theme, so it is checked before the title
		// is set.
		if (title != null && getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/** the screen's title; null keeps the app's */
	public String getStringTitle() {
		return null;
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Routing the layout through the delegate lets it place the content under its own action
		// bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the app counts as foreground by the time the screen is
		// resumed; cleared on pause.
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		// The handler is released before the activity is torn down.
		finishRequestHandler.destroy();
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			// Created on first use because onCreate calls it before any field set in onCreate
			// could hold it.
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}
}
