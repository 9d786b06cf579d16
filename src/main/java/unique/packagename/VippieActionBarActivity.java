/*
 * Base of the action-bar screens: onCreate sets up the window, registers the screen with
 * ActivityFinishRequestHandler so finishAll can close it, and sends a user without an account back
 * to the launch screen. onResume and onPause keep the application's foreground flag and an
 * analytics screen view, and a finishing pause tells the IActivityListeners; getName and
 * setupActionBar set the title.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

/**
 * Base of the app's screens: the VippieFragmentActivity body on an AppCompatActivity, with an
 * action bar titled by getName(). Screens of a registered user send a user without an account
 * back to the start (Main).
 */
public abstract class VippieActionBarActivity extends AppCompatActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private final ActivityListeners mListeners = new ActivityListeners();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
		// the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		finishRequestHandler.init(this);
		// Registered means both user name and password are non-empty; otherwise the package's
		// launch intent starts and this screen finishes, so subclasses such as InnerActivity check
		// isFinishing after super.onCreate.
		if (isActivityInScopeOfRegisteredUser() && !isUserRegistered()) {
			startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
			finish();
		}
	}

	/** true for screens that only a user with an account may see */
	protected boolean isActivityInScopeOfRegisteredUser() {
		return true;
	}

	private static boolean isUserRegistered() {
		Settings settings = VippieApplication.getSettings();
		return !TextUtils.isEmpty(settings.getUserName()) && !TextUtils.isEmpty(settings.getPassword());
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so fragments resumed there already see the app as foreground.
		VippieApplication.setApplicationForeground(true);
		super.onResume();
		storeAnaliticsData();
	}

	public void storeAnaliticsData() {
		// Any failure of the tracker, even an Error, is only logged, so analytics never stops the
		// screen from resuming.
		try {
			Tracker tracker = VippieApplication.getTracker();
			tracker.setScreenName(getClass().getName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Log.e("VippieActionBarActivity", t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners hear onFinish only when the pause comes from finishing, not when another
		// screen merely covers this one.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	/** the screen's title; null keeps the current one */
	public String getName() {
		return null;
	}

	protected void setupActionBar() {
		setActionBarTitle(getName());
	}

	public void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (title != null && actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	protected void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}
}
