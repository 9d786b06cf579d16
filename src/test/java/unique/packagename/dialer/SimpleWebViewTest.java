package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.next;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppFlow;
import unique.packagename.registration.signup.SignUpActivity;

/** J84: the terms link of the sign-up screen opens the terms page in the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewTest {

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
}
