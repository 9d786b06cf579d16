package unique.packagename.features.recharge;

import android.os.Bundle;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.version.VParameters;

/**
 * Web payments: shows the top-up page of the provider (VParameters.RECHARGE_URL) for the logged-in
 * user; the page books the credit on the server.
 */
public class TopUpPopUp extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(Uri.parse(VParameters.RECHARGE_URL).buildUpon()
				.appendQueryParameter("login", VippieApplication.getSettings().getUserName()).toString());
	}

	@Override
	public String getName() {
		return getString(R.string.account_top_up);
	}
}
