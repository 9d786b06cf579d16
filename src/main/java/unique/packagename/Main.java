package unique.packagename;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.jalvatra.settings.Settings;

import unique.packagename.features.event.SplashEventManager;
import unique.packagename.registration.signup.WelcomeActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.DeepLinksHandler;

/**
 * The launcher: shows the splash, then sends the user on: a new user to sign-up, a registered one to the tabs.
 */
public class Main extends Activity {

	private static final long SPLASH_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(SplashEventManager.getSplashLayoutSafe());
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				route();
				finish();
			}
		}, SPLASH_TIME);
	}

	private void route() {
		Settings settings = VippieApplication.getSettings();
		if (TextUtils.isEmpty(settings.getUserName()) || TextUtils.isEmpty(settings.getPassword())) {
			startActivity(new Intent(this, WelcomeActivity.class));
		} else if (!DeepLinksHandler.handleIntent(this, getIntent())) {
			// the launch's referrer (a friend's invitation) goes on to the tabs, which credit the friend
			startActivity(TabsFragmentActivity.newInstance(this)
					.putExtra(Intent.EXTRA_REFERRER, (Uri) getIntent().getParcelableExtra(Intent.EXTRA_REFERRER))
					.putExtra(Intent.EXTRA_REFERRER_NAME, getIntent().getStringExtra(Intent.EXTRA_REFERRER_NAME)));
		}
	}
}
