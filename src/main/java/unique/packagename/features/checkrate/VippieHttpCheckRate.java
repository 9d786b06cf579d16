/*
 * Looks up the call and SMS rate for a number on a new background thread for each check, posting
 * the credentials and the number as form fields. The parsed RateInfo, or an error, goes to every
 * registered listener, and those calls run on that background thread.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Rate check through the web API: POST /rates.ashx with l, p and n (the number, "int" in front
 * for an international one); the reply is {"p": number, "r": call rate, "s": SMS rate}.
 */
public class VippieHttpCheckRate implements ICheckRateHandler {

	/**
	 * A copy-on-write set ignores duplicate listeners and stays iterable while others register.
	 */
	private final CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();

	@Override
	public void check(Context context, final String userName, final String password, final String number) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("l", userName));
				params.add(new BasicNameValuePair("p", password));
				params.add(new BasicNameValuePair("n", number));
				try {
					// Any exception lands in the catch and becomes onError. That covers a network
					// failure, a non-JSON reply and a missing "p", "r" or "s".
					JSONObject reply = new JSONObject(new FastPostHttp().request(params,
							VippieApplication.getWAServersProvider().createUri("/rates.ashx")));
					// getString also accepts numbers, so a numeric rate 0.02 arrives as "0.02".
					RateInfo info = new RateInfo();
					info.mPrefix = reply.getString("p");
					info.mRate = reply.getString("r");
					info.mSmsRate = reply.getString("s");
					for (ICheckRateListener listener : mListeners) {
						listener.onCheckRate(info);
					}
				} catch (Exception e) {
					Log.w("VippieHttpCheckRate: no rate for " + number, e);
					for (ICheckRateListener listener : mListeners) {
						listener.onError();
					}
				}
			}
		}.start();
	}

	@Override
	public void registerListener(ICheckRateListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		mListeners.remove(listener);
	}
}
