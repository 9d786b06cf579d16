/*
 * Plays greeting audio from an authenticated URL. build() wires the clicks and starts a background
 * thread that first sends a GET with an HTTP Basic Authorization header to the uri. The thread
 * then sets that uri with the same header as the data source, applies loudspeaker state, looping
 * and audio routing, and calls prepare(). Because preparation starts inside the thread, callers
 * learn about readiness through onPrepare or onState rather than from build() returning.
 */
package unique.packagename.features.player.audio;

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

public class AudioPlayerVippieAuthForGreetingManager extends AudioPlayer {

    public AudioPlayerVippieAuthForGreetingManager(Activity activity) {
        super(activity);
    }

    final Map<String, String> buildHeaders() {
        final Map<String, String> headers = new HashMap<>();
        final Settings settings = VippieApplication.getSettings();
        final String format = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(format.getBytes(), Base64.NO_WRAP));
        return headers;
    }

    /**
     * Skips the base loudspeaker, looping and routing steps because the thread runs them after the
     * data source is set.
     */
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

                final Map<String, String> headers = buildHeaders();

                // Authenticated request to the uri before handing it to the player
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setRequestProperty("Authorization", headers.get("Authorization"));
                    connection.setRequestMethod("GET");
                    connection.connect();
                    // The response code is read only to complete the request; its value is
                    // ignored, and the player is set up whether or not the request succeeded.
                    connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                try {
                    mediaPlayer.setDataSource(activity, uri, headers);

                } catch (IOException e) {
                    Log.e("Audio Play Exception ", e);
                    if(audioPlayerListener!=null){
                        audioPlayerListener.errorOnSetDataSource();
                    }
                }
                setupLoudspeaker();
                setupLooping();
                setupPlayerWithLoudSpeaker();
                // Runs even after a failed setDataSource; prepareAsync then throws in the idle
                // state, and prepare() reports onPrepare(false).
                prepare();
            }

        }).start();

    }
}
