/*
 * Keeps a set of SIP INFO listeners and passes each INFO body to every one of them. A broadcast
 * receiver picks up INFO broadcasts, cuts the XML document out of the body and forwards it to the
 * application's messages manager. The copy-on-write set lets listeners be added or removed while a
 * notification loop runs, and adding the same listener twice keeps one entry.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public class SipMessagesManager extends AbstractSipMessagesManager {

    public final static String ACTION_SIP_INFO = "com.jalvatra.vippie2.SIP_INFO_MSG";

    public final static String EXTRA_URI = "EXTRA_URI";

    public final static String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";

    private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners =
            new CopyOnWriteArraySet<IOnSipInfoListener>();

    protected SipMessagesManager() {
        super();
    }

    @Override
    public void addInfoListener(IOnSipInfoListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeInfoListener(IOnSipInfoListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void notifyOnSipInfo(SipUri from, String body) {
        for (IOnSipInfoListener listener : mListeners) {
            listener.onSipInfo(from, body);
        }
    }

    /**
     * Returns the text from the first <?xml up to and including the next </info>; for example,
     * "hdr <?xml v?><info>x</info> tail" gives "<?xml v?><info>x</info>". It returns an empty
     * string when either marker is missing. A null body throws inside the try and is logged, which
     * also yields an empty string.
     */
    public static String getXmlFromSipInfo(String body) {
        try {
            int start = body.indexOf("<?xml");
            int end = body.indexOf("</info>", start);
            if (start >= 0 && end > 0) {
                return body.substring(start, end + "</info>".length());
            }
        } catch (Exception e) {
            Log.e("SipMessagesManager: error parsing sipinfo: " + body, e);
        }

        return "";
    }

    @Override
    protected void open(ISipManager mgr) {
        super.open(mgr);
    }

    @Override
    protected void close() {
        super.close();
    }

    public static class MessagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SIP_INFO.equals(action)) {
                String body = intent.getStringExtra(EXTRA_SIP_INFO_BODY);
                // The URI extra is parsed before the body is checked, so it is parsed even when
                // the result is dropped.
                SipUri uri = SipUri.parse(intent.getStringExtra(EXTRA_URI));

                body = getXmlFromSipInfo(body);
                if (!"".equals(body))
                    VippieApplication.getSipManager().getMassagesManager().notifyOnSipInfo(uri, body);
            }
        }
    }
}
