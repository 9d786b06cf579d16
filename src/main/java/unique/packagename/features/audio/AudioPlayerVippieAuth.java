/*
 * Plays a URI that needs HTTP Basic credentials taken from the app settings. build() only wires
 * clicks and starts a background thread, which first GETs the URI with the Authorization header to
 * read its status, then gives the same header to the MediaPlayer. A non-200 status or an
 * IOException from setDataSource is reported to the listener; only the IOException stops it before
 * loudspeaker setup, looping, routing and prepare().
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

public class AudioPlayerVippieAuth extends AudioPlayer {

	public AudioPlayerVippieAuth(Activity activity) {
		super(activity);
	}

	/**
	 * The value is "Basic " plus the Base64 of "user:password"; NO_WRAP keeps the header on one
	 * line.
	 */
	final Map<String, String> buildHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		String auth = "Basic " + Base64.encodeToString((String.format("%s:%s", settings.getUserName(), settings.getPassword())).getBytes(),
				Base64.NO_WRAP);
		headers.put("Authorization", auth);
		return headers;
	}
	
	@Override
	public AudioPlayer build() {
		setupClickListeners();
		setupDataSource();
		return this;
	}
	
	@Override
	protected void setupDataSource() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> headers = buildHeaders();

				// request the resource once to find out whether it is reachable with these credentials
				int code = 0;				
				HttpURLConnection conn = null;
				try {
					URL url = new URL(uri.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Authorization", headers.get("Authorization"));
					conn.setRequestMethod("GET");
					conn.connect();					
					code = conn.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				try {
					mediaPlayer.setDataSource(activity, uri, headers);
					// A bad status only notifies the listener; preparation still goes ahead.
					if (code != HttpURLConnection.HTTP_OK) {
						if (audioPlayerListener != null) {							
							audioPlayerListener.errorOnSetDataSource();
						}
					}
				} catch (IOException e) {
					Log.e("Audio Play Exception ", e);
					if (audioPlayerListener != null) {
						audioPlayerListener.errorOnSetDataSource();
					}
					return;
				}
				setupLoudspeaker();
				setupLooping();
				setupPlayerWithLoudSpeaker();
				prepare();
			}

		}).start();
	}

}
