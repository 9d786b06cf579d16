/*
 * Reads the body of each given URL into a list of strings on a background thread. A handler queues
 * a stop message that cancels the task after 30 seconds. A URL that fails is logged and skipped,
 * so the list can be shorter than the input and its positions need not match the URLs.
 */
package unique.packagename.http;

import android.os.AsyncTask;
import android.os.Handler;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.util.StringUtils;

public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>> {

	static final int MSG_STOP = 1;
	private static final int CONNECTION_TIMEOUT = 30000;
	private Handler mHandler;

	public SimpleHttpConnectionAsync() {
		mHandler = new SimpleHttpConnectionAsyncHandler(this);
	}

	@Override
	protected List<String> doInBackground(URL... uris) {
		// The stop message goes to the handler made in the constructor, so it runs on that
		// thread's looper. It is not removed when the work ends early.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		List<String> responseBody = new ArrayList<String>();
		
		for(URL uri: uris) {
			
			InputStream in = null;
			try {
				in = uri.openConnection().getInputStream();
				responseBody.add(StringUtils.convertStreamToString(in));
				Log.d("Response correclty parsed from URL: " + uri.toString());
			} catch (final IOException e) {
				Log.e("responseBodyList: Problems with Http connection to URL: " + uri, e);
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
		}
		return responseBody;
	}
	
}
