/*
 * Opens the details of one call-log event: both newInstance builders put the EventData parcelable
 * into an intent, and one also adds a contact id. getFragment reads these extras back and picks
 * the plain info fragment or the one that also shows the contact.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.EventData;

public class CallsLogInfoActivity extends InnerActivity {

    private static final String KEY_EVENT_CONTACT_ID = "contact_id";
    private static final String KEY_EVENT_DATA = "event_data";

    public static Intent newInstance(final Context context, @NonNull EventData eventData, long contactId) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra(KEY_EVENT_DATA, eventData);
        intent.putExtra(KEY_EVENT_CONTACT_ID, contactId);
        return intent;
    }

    public static Intent newInstance(final Context context, @NonNull EventData eventData) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra(KEY_EVENT_DATA, eventData);
        return intent;
    }

    @Override
    public Fragment getFragment() {
        // A missing contact id reads as -1, so an intent from the two-argument builder yields
        // CallsLogInfoFragment; passing -1 to the other builder has the same result.
        long contact_id = getIntent().getLongExtra(KEY_EVENT_CONTACT_ID, -1);
        if (contact_id == -1) {
            return CallsLogInfoFragment.newInstance((EventData)getIntent().getParcelableExtra(KEY_EVENT_DATA));
        } else {
            return CallsLogWithContactInfoFragment.newInstance((EventData)getIntent().getParcelableExtra(KEY_EVENT_DATA), contact_id);
        }
    }


}
