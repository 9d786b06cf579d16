/*
 * The dial pad screen. When the call button is pressed, the typed text is reduced to digits and
 * "+", then placed as an outgoing SIP-to-GSM call through CallActivity.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.calling.CallActivity;

/**
 * The dial pad: a number typed on the phone keyboard is called as a paid call.
 */
public class DialerFragmentActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_pad);
		setupActionBar();
		final EditText number = (EditText) findViewById(R.id.dialer_number);
		findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every character other than a digit or "+" is removed. For example, "+48 (12)
				// 345-67" becomes "+481234567".
				String digits = number.getText().toString().replaceAll("[^\\d+]", "");
				// Nothing happens when no digits or "+" remain, for example when only spaces or
				// letters were typed.
				if (digits.length() > 0) {
					CallActivity.makeOutgoingSipToGsmCall(DialerFragmentActivity.this, new SipUri(digits).buildFormattedUri(), null);
				}
			}
		});
	}

	@Override
	public String getName() {
		return getString(R.string.dialer_title);
	}
}
