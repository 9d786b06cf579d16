/*
 * Fetches the full rate table, filters it for one country code, and hands the result to the
 * listener set through setRatesProvider. provideCountryRates starts an HttpRequestAsyncTask; only
 * an OK reply with a listener present reaches handleRates, which parses the first result string.
 * Any other reply delivers nothing to the listener.
 */
package unique.packagename.features.rates;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.Money;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

/**
 * Rates of the web API (HttpAction.ResellerCheckRate, /rates.ashx). The reply lists every
 * destination: [{"cc":"44","iso":"GB","prefix":"447","dest":"United Kingdom Mobile","call":"0.05",
 * "sms":"0.04"}, ...]; the destinations of the asked country code are handed on, call and sms rates
 * apart, with the ISO codes of all countries that have rates.
 */
public class RatesProvider {

	private final Context mContext;
	private IRatesProvider mListener;

	public RatesProvider(Context context) {
		mContext = context;
	}

	public void setRatesProvider(IRatesProvider listener) {
		mListener = listener;
	}

	public void provideCountryRates(final String countryCode) {
		new HttpRequestAsyncTask(mContext) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				super.onResponseResult(response);
				if (HttpActionResponse.Status.OK.equals(response.getStatus()) && mListener != null) {
					handleRates(response.getResults()[0], countryCode);
				}
			}
		}.execute(HttpAction.ResellerCheckRate);
	}

	final void handleRates(String reply, String countryCode) {
		try {
			JSONArray rates = new JSONArray(reply);
			RateEntries entries = new RateEntries();
			Set<String> isoList = new HashSet<String>();
			for (int i = 0; i < rates.length(); i++) {
				JSONObject rate = rates.getJSONObject(i);
				// Every entry adds its ISO code, whatever its country code; the set keeps each
				// code once even when a country has many destinations.
				isoList.add(rate.getString("iso"));
				if (countryCode.equals(rate.getString("cc"))) {
					String destination = rate.getString("dest");
					entries.addCallRateEntry(new RateEntry(destination, Money.getFormatedValueCurrency(rate.getString("call"))));
					// sms is optional: a destination without it appears among the call rates only.
					if (rate.has("sms")) {
						entries.addSmsRateEntry(new RateEntry(destination, Money.getFormatedValueCurrency(rate.getString("sms"))));
					}
				}
			}
			// ISO codes are delivered before the rates; a reply that fails to parse delivers only
			// an empty RateEntries.
			mListener.onIsoListReady(isoList);
			mListener.onRates(entries);
		} catch (JSONException e) {
			Log.w("RatesProvider: bad rates reply", e);
			mListener.onRates(new RateEntries());
		}
	}
}
