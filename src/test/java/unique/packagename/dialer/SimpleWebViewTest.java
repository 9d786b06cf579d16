package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.next;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.RegisteredUser;
import unique.packagename.registration.signup.SignUpActivity;

/** Web pages: terms from the sign-up screen, the FAQ from help. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewTest {

	/** the terms link of the sign-up screen opens the terms page in the web page screen */
	@Test
	public void termsLinkOpensTheTermsPage() {
		Activity welcome = AppFlow.launch();
		welcome.findViewById(R.id.phone_number).performClick();
		SignUpActivity signUp = next(SignUpActivity.class);
		signUp.findViewById(R.id.sign_up_terms).performClick();

		SimpleWebView page = next(SimpleWebView.class);
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page.getString(R.string.dialer_eula), shadowOf(web).getLastLoadedUrl());
	}

	/** The help link (vippie://help) of a registered user opens help over the tabs; its FAQ is a web page */
	@Test
	public void helpLinkOpensTheFaqPage() throws Exception {
		RegisteredUser user = new RegisteredUser();
		try {
			Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://help"))).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			HelpActivity help = next(HelpActivity.class);
			help.findViewById(R.id.help_faq).performClick();

			SimpleWebView page = next(SimpleWebView.class);
			WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(page.getString(R.string.help_link_faq), shadowOf(web).getLastLoadedUrl());
		} finally {
			user.close();
		}
	}
}
