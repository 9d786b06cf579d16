/*
 * Shows the starred-messages screen. The all-threads flag and contact number are read from the
 * launching intent before the base activity's onCreate runs. They are then passed, with the
 * intent's chat type extra, to the StarredMessagesFragment that getFragment builds.
 */
package unique.packagename.features.starredmessages;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvatra.vippie2.R;

import unique.packagename.InnerActivity;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

public class StarredMessagesActivity extends InnerActivity {
    public static final String ALL_THREAD_EXTRA = "all";
    public static final String SET_CHAT_TYPE = "chattype";
    public static final String SET_CONTACT_NUMBER = "number";

    private boolean allThreadFlag = false;
    private String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        allThreadFlag = getIntent().getBooleanExtra(ALL_THREAD_EXTRA, false);
        mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        // The chat type extra is cast straight to ChatType. If the intent has none, null is passed
        // on, and the fragment then treats the thread as a group chat unless the all-threads flag
        // is set.
        return StarredMessagesFragment.newInstance(mNumber, allThreadFlag, (ChatType) getIntent().getExtras().get(SET_CHAT_TYPE));
    }

    @Override
    public String getName() {
        return getString(R.string.contact_info_starred_messages);
    }
}
