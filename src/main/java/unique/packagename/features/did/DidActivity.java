/*
 * Screen for managing the user's virtual numbers. onCreate sets up the spinners and the order
 * button, then starts a getCountries and a getDids DidTask. Each DidTask posts the method name and
 * optional JSON params in the background. It hands the raw reply to handleResponse on the UI
 * thread, which filters error codes and routes by method: the listings fill the country spinner
 * and the number rows. A buy or remove shows a toast, refreshes the balance when a handler exists
 * and reloads the numbers.
 */
package unique.packagename.features.did;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

/**
 * The user's virtual numbers (DIDs): lists them, buys a new one in a country for some months and
 * removes one. Talks to /did.ashx as the plans screen talks to /pl.ashx: m=method, pm=JSON params;
 * a reply of digits only is an error code ("402": the balance is too low).
 */
public class DidActivity extends VippieActionBarActivity {

	private static final String NOT_ENOUGH_MONEY = "402";
	/**
	 * Months offered. The chosen value is sent as "m" and multiplies the monthly price.
	 */
	private static final Integer[] PERIODS = { 1, 3, 12 };

	private LinearLayout mNumbers;
	private Spinner mCountry;
	private Spinner mPeriod;
	/**
	 * Kept in the same order as the country spinner entries, so a spinner position indexes this
	 * list directly.
	 */
	private final List<JSONObject> mCountries = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.did_activity);
		mNumbers = (LinearLayout) findViewById(R.id.did_numbers);
		mCountry = (Spinner) findViewById(R.id.did_country);
		mPeriod = (Spinner) findViewById(R.id.did_period);
		mPeriod.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, PERIODS));
		findViewById(R.id.did_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOrder();
			}
		});
		// These are two independent requests, and each reply is routed by its own method name.
		new DidTask("getCountries", null).execute();
		new DidTask("getDids", null).execute();
	}

	final void confirmOrder() {
		// Position -1 means nothing is selected, for example before the country list has arrived.
		// Then there is nothing to order.
		if (mCountry.getSelectedItemPosition() < 0) {
			return;
		}
		final JSONObject country = mCountries.get(mCountry.getSelectedItemPosition());
		final int months = (Integer) mPeriod.getSelectedItem();
		// The price is the monthly "p" times the months, with two decimals in US format. For
		// example, p 1.5 and 3 months gives "4.50" before the currency symbol is added.
		String price = Money.getFormatedValueCurrency(String.format(Locale.US, "%.2f", country.optDouble("p") * months));
		new AlertDialog.Builder(this).setTitle(R.string.did_order)
				.setMessage(getString(R.string.did_order_msg, country.optString("n"), months, price))
				.setPositiveButton(R.string.did_order, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The country code and months go as pm {"cc":..,"m":..}.
						new DidTask("buyDid", params("cc", country.optString("cc"), "m", months)).execute();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	final void confirmRemove(final String number) {
		new AlertDialog.Builder(this).setTitle(R.string.did_remove)
				.setMessage(getString(R.string.did_remove_msg, number))
				.setPositiveButton(R.string.did_remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DidTask("removeDid", params("n", number)).execute();
					}
				}).setNegativeButton(R.string.did_keep, null).show();
	}

	/**
	 * Builds the pm object from alternating keys and values, so ("n", "123") gives {"n":"123"}.
	 */
	private static JSONObject params(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			Log.e(e);
		}
		return json;
	}

	final void showNumbers(JSONArray dids) throws JSONException {
		// Cleared first, so a reload after a buy or remove leaves no stale rows.
		mNumbers.removeAllViews();
		for (int i = 0; i < dids.length(); i++) {
			final String number = dids.getJSONObject(i).getString("n");
			TextView row = new TextView(this);
			// Each row shows the number "n" and its expiry "ex", and a tap offers to remove it.
			row.setText(number + "  " + getString(R.string.did_expires, dids.getJSONObject(i).getString("ex")));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemove(number);
				}
			});
			mNumbers.addView(row);
		}
	}

	final void showCountries(JSONArray countries) throws JSONException {
		List<String> names = new ArrayList<String>();
		// mCountries is refilled alongside the names, so spinner positions stay aligned with it.
		mCountries.clear();
		for (int i = 0; i < countries.length(); i++) {
			mCountries.add(countries.getJSONObject(i));
			names.add(countries.getJSONObject(i).getString("n"));
		}
		mCountry.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
	}

	final void handleResponse(String method, String response) {
		// && binds tighter than ||. An empty reply, or digits only other than "200", is an error:
		// "402" gives the funds toast, "" the communication toast and "500" the unknown-error
		// toast.
		if (StringUtils.isNullOrEmpty(response) || response.matches("\\d+") && !"200".equals(response)) {
			Toast.makeText(this, NOT_ENOUGH_MONEY.equals(response) ? R.string.did_insufficient_funds
					: StringUtils.isNullOrEmpty(response) ? R.string.did_communication_error : R.string.did_unknown_error,
					Toast.LENGTH_LONG).show();
			return;
		}
		try {
			if ("getCountries".equals(method)) {
				showCountries(new JSONArray(response));
			} else if ("getDids".equals(method)) {
				showNumbers(new JSONArray(response));
			} else {
				// This screen sends only buyDid and removeDid besides the two listings. Both
				// change the account, so afterwards the balance is rechecked and the numbers are
				// reloaded.
				if ("buyDid".equals(method)) {
					// A buy reply is a JSON object whose "n" is the new number.
					Toast.makeText(this, getString(R.string.did_buy_succes, new JSONObject(response).getString("n")), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.did_number_removed, Toast.LENGTH_LONG).show();
				}
				IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
				// There may be no balance handler. Then only the list is reloaded.
				if (balanceHandler != null) {
					balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
				}
				new DidTask("getDids", null).execute();
			}
		} catch (JSONException e) {
			// A reply that is not the JSON the method expects ends here.
			Log.w("DidActivity: bad reply to " + method, e);
			Toast.makeText(this, R.string.did_unknown_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String getName() {
		return getString(R.string.did_title);
	}

	/**
	 * One call of /did.ashx with the user's Basic authentication.
	 */
	private class DidTask extends AsyncTask<Void, Void, String> {
		private final String mMethod;
		private final JSONObject mParams;

		DidTask(String method, JSONObject params) {
			mMethod = method;
			mParams = params;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// pm is left out entirely when there are no params, as for the two listing calls.
			List<NameValuePair> pairs = new LinkedList<NameValuePair>();
			pairs.add(new BasicNameValuePair("m", mMethod));
			if (mParams != null) {
				pairs.add(new BasicNameValuePair("pm", mParams.toString()));
			}
			// The raw reply is returned. A null or empty one is shown by handleResponse as a
			// communication error.
			return new FastPostHttpUserAuth().request(pairs, VippieApplication.getWAServersProvider().createUri("/did.ashx"));
		}

		@Override
		protected void onPostExecute(String response) {
			// Runs on the UI thread, so handleResponse may change views and show toasts.
			handleResponse(mMethod, response);
		}
	}
}
