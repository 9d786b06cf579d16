/*
 * Variant of AudioPlayer whose data source request carries an HTTP Basic Authorization header
 * built from the user name and password in the application settings. Only setupDataSource is
 * replaced; the rest of build() and playback behave as in the base class.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

@Deprecated
public class AudioPlayerVippieAuth extends AudioPlayer{
	
    public AudioPlayerVippieAuth(Activity activity) {
		super(activity);
	}

    /**
     * Encodes "user:password" in Base64 with NO_WRAP so the header value contains no line break.
     */
    private Map<String, String> buildHeaders(){
        final Map<String, String> headers = new HashMap<String, String>();
        final Settings settings = VippieApplication.getSettings();
        final String format = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(format.getBytes(), Base64.NO_WRAP));
        return headers;
    }
    
    @Override
    protected void setupDataSource(){
    	try {
    		final Map<String, String> headers = buildHeaders();
    		mediaPlayer.setDataSource(activity, uri, headers);
    		
		} catch (IOException e) {
			Log.e("Audio Play Exception ", e);
		}
    }
}
