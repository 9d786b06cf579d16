/*
 * Posts a BackStackRunnable to the UI thread whenever the fragment back stack changes, so the
 * sensor and action bar updates happen there.
 */
package unique.packagename.calling;

import android.support.v4.app.FragmentManager;

class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    final CallActivity activity;

    BackStackListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        activity.runOnUiThread(new BackStackRunnable(this));
    }
}
