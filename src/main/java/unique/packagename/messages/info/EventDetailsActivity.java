/*
 * Shows the details screen for one event. newInstance packs the EventData into the launching
 * Intent and onCreate unpacks it. When the base activity asks getFragment for its content, the
 * same event is wrapped in an EventDetailsFragment.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.jalvatra.vippie2.R;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends InnerActivity {
    private static final String EXTRA_MESSAGE = "message";
    private EventData message;

    public static Intent newInstance(Context context, @NonNull EventData messageData) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra(EXTRA_MESSAGE, messageData);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // message is assigned before super.onCreate, so it is already set if the base class builds
        // its fragment during that call; otherwise getFragment would pass null to the fragment.
        message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        return EventDetailsFragment.newInstance(message);
    }

    @Override
    public String getName() {
        return getString(R.string.messages_menu_info_label);
    }
}
