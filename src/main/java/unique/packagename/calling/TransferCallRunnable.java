/*
 * Asks the signaling client to transfer a call to a target URI, and optionally disconnects that
 * call afterward.
 */
package unique.packagename.calling;

import com.jalvatra.sip.SipUri;

class TransferCallRunnable implements Runnable {
    final CallActivity activity;

    final Integer callId;
    final SipUri transferTo;
    final boolean finishCall;

    TransferCallRunnable(CallActivity activity, Integer callId, SipUri transferTo, boolean finishCall) {
        this.activity = activity;

        this.callId = callId;
        this.transferTo = transferTo;
        this.finishCall = finishCall;
    }

    @Override
    public void run() {
        activity.appRtcClient.transferCallTo(callId, transferTo);
        // The disconnect is requested only when finishCall is set, right after the transfer
        // request, passing 2000 as its second argument.
        if (finishCall) {
            activity.disconnect(callId, 2000);
        }
    }
}
