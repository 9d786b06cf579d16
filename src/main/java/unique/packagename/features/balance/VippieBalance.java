/*
 * Fetches the user's balance and bonus minutes from the web API and passes the result to every
 * registered listener. check starts an HttpRequestAsyncTask and picks the endpoint from the
 * balance URL setting. Its result callback hands the response to handleResponse, which parses the
 * JSON, stores the balance and calls onBalance then onBonus on each listener, or onError on any
 * failure.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

/**
 * Balance handler of the web API: asks the balance URL of the settings (HttpAction.Balance), or
 * /balance.ashx (HttpAction.ResellerBalance) when that setting is empty, and parses the JSON reply
 * {"balance":12.5,"currency":"USD","bonus":[{"description":..,"minutes":..}]}. The last balance is kept for screens that open later.
 */
public class VippieBalance implements IBalanceHandler {

	/**
	 * Copy-on-write, so listeners can register or unregister while a result is being delivered.
	 */
	private final CopyOnWriteArrayList<IBalanceListener> mListeners = new CopyOnWriteArrayList<IBalanceListener>();
	/**
	 * Null until the first reply that parses fully. Volatile, so a reader on another thread sees
	 * the last stored balance.
	 */
	private volatile Balance mCurrentBalance;

	@Override
	public void check(Context context, OnAction action) {
		new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				super.onResponseResult(response);
				handleResponse(response);
			}
		}.execute(StringUtils.isNullOrEmpty(VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_BALANCE_URL).getValue())
				? HttpAction.ResellerBalance : HttpAction.Balance);
	}

	final void handleResponse(HttpActionResponse response) {
		try {
			// A non-OK status is turned into a JSONException, so one catch reports every failure
			// through onError.
			if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
				throw new JSONException("balance request failed: " + response.getStatus());
			}
			// Only the first result string is parsed.
			JSONObject json = new JSONObject(response.getResults()[0]);
			Balance balance = new Balance(json.getDouble("balance"), json.getString("currency"));
			CopyOnWriteArrayList<BonusItem> bonus = new CopyOnWriteArrayList<BonusItem>();
			// "bonus" is optional. When it is missing, the empty list is still delivered through
			// onBonus.
			JSONArray items = json.optJSONArray("bonus");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				bonus.add(new BonusItem(item.getString("description"), item.getInt("minutes")));
			}
			// Stored only after all parsing has succeeded, so a bad bonus entry keeps the previous
			// balance.
			mCurrentBalance = balance;
			for (IBalanceListener listener : mListeners) {
				listener.onBalance(balance);
				listener.onBonus(bonus);
			}
		} catch (JSONException e) {
			Log.w("VippieBalance: no balance", e);
			for (IBalanceListener listener : mListeners) {
				listener.onError();
			}
		}
	}

	@Override
	public Balance getCurrentBalance() {
		return mCurrentBalance;
	}

	@Override
	public void registerListener(IBalanceListener listener) {
		// A duplicate is ignored, so each listener hears every result once.
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}
}
