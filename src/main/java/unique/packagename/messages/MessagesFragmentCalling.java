/*
 * Message fragment for the in-call screen: it uses its own layout, contributes no options menu,
 * and focuses the input with the keyboard shown shortly after its view is created.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

public class MessagesFragmentCalling extends MessagesFragment {

    public static MessagesFragmentCalling newInstance(SipUri uri){
        MessagesFragmentCalling fragment = new MessagesFragmentCalling();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Waits 500 ms so the view can settle before focusing; the null check skips this when no
        // input field exists.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mMessageEditText != null) {
                    mMessageEditText.requestFocus();
                    showKeyboard();
                }
            }
        }, 500);
    }

    @Override
    protected int getLayout() {
        return R.layout.messages_calling;
    }

    /**
     * Left empty so this fragment adds nothing to the hosting screen's menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
