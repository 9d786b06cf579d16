/*
 * Starts an outgoing call to the stored URI with the stored video flag.
 */
package unique.packagename.calling;

import com.jalvatra.sip.SipUri;

class CreateCallRunnable implements Runnable {
    final CallActivity activity;
    final SipUri uri;
    final boolean video;

    CreateCallRunnable(CallActivity activity, SipUri uri, boolean video) {
        this.activity = activity;
        this.uri = uri;
        this.video = video;
    }

    @Override
    public void run() {
        // When the activity has no signaling client the request is dropped silently.
        if (activity.appRtcClient != null) {
            activity.createCall(-1, uri, null, 1, video);
        }
    }
}
