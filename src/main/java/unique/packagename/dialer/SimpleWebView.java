/*
 * Shows one page in a WebView that is built in code. Callers fill the starting intent with the
 * static setters: the URL, the zoom flag and the scope flag. These extras are read in onCreate and
 * isActivityInScopeOfRegisteredUser.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.VippieActionBarActivity;

/**
 * Shows one web page (terms, privacy policy, help...) given by the starting intent.
 */
public class SimpleWebView extends VippieActionBarActivity {

	private static final String EXTRA_URL = "simple_web_view_url";
	private static final String EXTRA_ZOOM = "simple_web_view_zoom";
	private static final String EXTRA_REGISTERED_SCOPE = "simple_web_view_registered_scope";

	public static void setWebViewUri(Intent intent, String url) {
		intent.putExtra(EXTRA_URL, url);
	}

	public static void setWebZoomingForce(Intent intent, boolean zoom) {
		intent.putExtra(EXTRA_ZOOM, zoom);
	}

	/** false for pages shown before the user has an account */
	public static void setIsScopeOfRegisteredUser(Intent intent, boolean registeredScope) {
		intent.putExtra(EXTRA_REGISTERED_SCOPE, registeredScope);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		// Zoom is off unless requested. When it is on, both the built-in zoom controls and zoom
		// support follow the same flag.
		boolean zoom = getIntent().getBooleanExtra(EXTRA_ZOOM, false);
		webView.getSettings().setBuiltInZoomControls(zoom);
		webView.getSettings().setSupportZoom(zoom);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		// This defaults to true when the extra is missing. Only pages explicitly set to false
		// count as shown before the user has an account.
		return getIntent().getBooleanExtra(EXTRA_REGISTERED_SCOPE, true);
	}
}
