/*
 * Passes encoder statistics reports to the HUD fragment, but only when no error is flagged, ICE is
 * connected, and that fragment exists and is attached.
 */
package unique.packagename.calling;

import org.webrtc.StatsReport;

class EncoderStatisticsRunnable implements Runnable {
    final CallActivity activity;
    final StatsReport[] reports;

    EncoderStatisticsRunnable(CallActivity activity, StatsReport[] reports) {
        this.activity = activity;
        this.reports = reports;
    }

    @Override
    public void run() {
        if (!activity.isError && activity.iceConnected && activity.hudFragment != null
                && activity.hudFragment.isAdded()) {
            activity.hudFragment.updateEncoderStatistics(reports);
        }
    }
}
