package unique.packagename.util;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * The provider's web API address: the web_server_url setting, read at start and on reset().
 * There is one server, so switching has nothing else to go to.
 */
public class WebApiServersProvider implements IWebApiServersProvider {

	private String mServer;

	public WebApiServersProvider() {
		reset();
	}

	@Override
	public void reset() {
		mServer = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_WEB_SERVER_URL).getValue();
	}

	/** the server joined with the path, which may or may not start with "/" */
	@Override
	public String createUri(String query) {
		String server = mServer.endsWith("/") ? mServer.substring(0, mServer.length() - 1) : mServer;
		return query.startsWith("/") ? server + query : server + "/" + query;
	}

	@Override
	public String getServer() {
		return mServer;
	}

	@Override
	public void switchToNext(String errorResponse) {
		reset();
	}

	@Override
	public void switchToTempProxy() {
		reset();
	}
}
