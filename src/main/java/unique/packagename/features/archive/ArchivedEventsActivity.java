/*
 * Screen for archived chats: it shows the message threads fragment, created with the argument
 * true, under the archive chat title.
 */
package unique.packagename.features.archive;

import android.support.v4.app.Fragment;

import com.jalvatra.vippie2.R;

import unique.packagename.InnerActivity;
import unique.packagename.messages.MsgThreadsFragment;

public class ArchivedEventsActivity extends InnerActivity {

    @Override
    public String getName() {
        return getString(R.string.archive_chat_tittle);
    }

    @Override
    public Fragment getFragment() {
        return MsgThreadsFragment.newInstance(true);
    }
}
