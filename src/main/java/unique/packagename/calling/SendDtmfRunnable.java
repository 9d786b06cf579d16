/*
 * Sends the stored DTMF string through the activity's peer connection client when run.
 */
package unique.packagename.calling;

class SendDtmfRunnable implements Runnable {
    final CallActivity activity;
    final String dtmf;

    SendDtmfRunnable(CallActivity activity, String dtmf) {
        this.activity = activity;
        this.dtmf = dtmf;
    }

    @Override
    public void run() {
        activity.peerConnectionClient.sendDtmf(dtmf);
    }
}
