package unique.packagename.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS and finds the activation code in them; subclasses fill it in.
 */
public class ActivationCodeFromSmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			if (messages != null && messages.length > 0) {
				onIncomingSms(context, messages);
			}
		}
	}

	/** the code in the messages' text, or null */
	protected String onIncomingSms(Context context, SmsMessage[] messages) {
		StringBuilder text = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null) {
				text.append(message.getMessageBody());
			}
		}
		return ActivationCodeFromSms.findCode(text.toString());
	}
}
