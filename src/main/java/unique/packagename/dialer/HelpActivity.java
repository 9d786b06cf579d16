/*
 * The help screen has two buttons. The FAQ button opens SimpleWebView with the URL from a string
 * resource. The feedback button passes a mailto: address, also from resources, to
 * TellFriendUtils.sendEmail.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.tellfriend.TellFriendUtils;

/**
 * Help: the FAQ page, and feedback by e-mail to support.
 */
public class HelpActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setupActionBar();
		findViewById(R.id.help_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the URL extra is set here. Zoom therefore stays off, and the page counts as
				// part of the registered user's scope, which is SimpleWebView's default.
				Intent intent = new Intent(HelpActivity.this, SimpleWebView.class);
				SimpleWebView.setWebViewUri(intent, getString(R.string.help_link_faq));
				startActivity(intent);
			}
		});
		findViewById(R.id.help_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TellFriendUtils.sendEmail(HelpActivity.this, "mailto:" + getString(R.string.help_feedback_email));
			}
		});
	}

	@Override
	public String getName() {
		return getString(R.string.more_help);
	}
}
