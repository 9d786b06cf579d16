/*
 * Reuses the message-create contact picker: when a phone is chosen, the chosen address is returned
 * as a parcelable extra with an OK result and the picker closes.
 */
package unique.packagename.features.transfer;

import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.messages.MessageCreateActivity;

public class ContactPickerActivity extends MessageCreateActivity {

    /**
     * Key under which the number-entry screen reads the picked address.
     */
    public static final String EXTRA_URI = "extra_uri";

    @Override
    public void onContactChosen(long contactId, String lookupKey) {
    }

    @Override
    public void onPhoneChosen(SipUri uri, boolean k, Contact contact) {
        Intent result = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_URI, uri);
        result.putExtras(extras);
        setResult(RESULT_OK, result);
        finish();
    }
    
    @Override
    public String getName() {
        return null;
    }

}
