/*
 * Shows the operator's call-through access numbers, fetched over HTTP when the screen opens, and
 * places a phone call through the one tapped. makeCallChosenTypeFromSettings starts the screen
 * with the wanted number as an intent extra. onCreate sets up the list and its click handler
 * first, then starts the request; the response callback fills mNumbers and the rows. The click
 * handler reads mNumbers and the extra, so it relies on the list having rows, which it only gets
 * once parsing succeeds.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.HttpResponseBodyFromXmlParser;

/**
 * Call-through: the access numbers of the operator (CallThru) in a list; the one picked is dialled
 * by the phone, followed by the number called (when there is one).
 */
public class CallthroughActivity extends VippieActionBarActivity {

	/**
	 * Intent extra holding the user part of the SIP URI to dial after the access number; the click
	 * handler reads it back.
	 */
	private static final String EXTRA_NUMBER = "callthrough.number";

	private ListView mList;
	private HttpResponseBodyFromXmlParser.CallThruNumberArray mNumbers;

	public static void makeCallChosenTypeFromSettings(Context context, SipFormattedUri uri, Contact contact) {
		Intent intent = new Intent(context, CallthroughActivity.class);
		intent.putExtra(EXTRA_NUMBER, uri.getUser());
		// Starting an activity from a context that is not an Activity, such as a service or the
		// application, requires a new task.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ListView(this);
		setContentView(mList);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String number = getIntent().getStringExtra(EXTRA_NUMBER);
				// A comma is a dialling pause, so the phone dials the access number, waits, then
				// sends the number: access "+48221234567" with "600100200" dials
				// "+48221234567,600100200"; with no extra only the access number is dialled.
				String dial = mNumbers.numbers[position] + (number == null ? "" : "," + number);
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(dial))));
				// Closes this screen so returning from the call does not land on the list again.
				finish();
			}
		});
		new HttpRequestAsyncTask(this) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// On a failed response mNumbers stays null and the list gets no adapter, so it
				// stays empty and no item can be tapped.
				if (response.getStatus() == HttpActionResponse.Status.OK) {
					mNumbers = new HttpResponseBodyFromXmlParser().parseCallThruNumbersFromXml(response.getResults()[0]);
				}
				if (mNumbers != null) {
					String[] rows = new String[mNumbers.numbers.length];
					for (int i = 0; i < rows.length; i++) {
						// Each row pairs the country and the number at the same index, so both
						// arrays are read by the numbers array's length.
						rows[i] = mNumbers.countries[i] + "  " + mNumbers.numbers[i];
					}
					mList.setAdapter(new ArrayAdapter<String>(CallthroughActivity.this,
							android.R.layout.simple_list_item_1, rows));
				}
			}
		}.execute(HttpAction.CallThru);
	}
}
