/*
 * On a click, shows the control fragments when either local or remote video is enabled; with both
 * off the click is ignored.
 */
package unique.packagename.calling;

import android.view.View;

class VideoClickListener implements View.OnClickListener {
    final CallActivity activity;

    VideoClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.mVideoLocalEnable || activity.mVideoRemoteEnable) {
            activity.showControlFragments(true);
        }
    }
}
