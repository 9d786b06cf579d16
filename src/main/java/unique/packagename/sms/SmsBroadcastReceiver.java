/*
 * Receives SMS-received broadcasts, rebuilds the messages from the PDUs in the intent extras, and
 * checks the sender of the first one against an optional number suffix. Matching batches go to
 * onIncomingSms, which returns null here and which subclasses can override to pull out an
 * activation code.
 */
package unique.packagename.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	public static final String	SMS_RECEIVED	= "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Suffix the sender must end with; while null, every received SMS is handled.
	 */
	private String				mFilterByNumber;

	public interface IncomingSmsLisener {
		public void onIncomingSms(SmsMessage[] messages);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("SmsBroadcastReceiver: " + intent);
		if (SMS_RECEIVED.equals(intent.getAction())) {
			SmsMessage smsMessage[] = null;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The "pdus" extra holds one raw byte array per message part, and each is turned
				// into an SmsMessage in order.
				Object[] pdus = (Object[]) bundle.get("pdus");
				smsMessage = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

				}
				if ((smsMessage != null) && (smsMessage.length > 0)) {
					// Only the first message's sender is used to decide whether the whole batch is
					// handled.
					String smsNumber = smsMessage[0].getDisplayOriginatingAddress();
					Log.i(String.format("SmsBroadcastReceiver: Message recieved for number %s",
							smsNumber));
					// Suffix test on the trimmed sender: with filter "1234", a sender of "
					// +485551234 " passes and "+485554321" is ignored.
					if ((mFilterByNumber != null) && (!smsNumber.trim().endsWith(mFilterByNumber))) {
						Log.i(String.format("SmsBroadcastReceiver: Ignoring sms"));
					} else {
						Log.i(String
								.format("SmsBroadcastReceiver: Handling sms as activation code sms..."));
						this.onIncomingSms(context, smsMessage);
					}
				}
			}
		}
	}

	/**
	 * Called when an incoming sms passed the number filter and is handled
	 * as an activation code sms.
	 * 
	 * @param context
	 * @param messages
	 * @return String contaning activation code, or null.
	 */
	public String onIncomingSms(Context context, SmsMessage[] messages) {
		// Base implementation extracts nothing.
		return null;
	}

}
