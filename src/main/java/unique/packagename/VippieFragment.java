package unique.packagename;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

/**
 * VippieFragment wrapper.
 */
public abstract class VippieFragment extends Fragment implements IVippieFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment records another screen view.
        storeAnaliticsData();
    }

    /**
     * Stores Google Analytics screen visit.
     */
    public void storeAnaliticsData() {
        // Catching Throwable means a null tracker or any analytics failure is only logged and
        // never breaks onStart.
        try {
            Tracker tracker = VippieApplication.getTracker();
            // Uses the runtime class, so each subclass reports under its own name.
            tracker.setScreenName(getClass().getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            Log.e("VippieFragment", t);
        }
    }

    /**
     * Checks if it's safe to perform a callback action.
     *
     * @param callbackName - name of the callback function.
     * @return TRUE if callback can be handled, FALSE otherwise.
     */
    public boolean canPerformCallbackAction(String callbackName) {
        boolean result = true;
        // A fragment that is not added has no activity, so late callbacks must be dropped.
        if (!isAdded()) {
            Log.e("Can't perform callback action " + callbackName + ", fragment " + getClass().getName() + " not added/attached to view");
            result = false;
        }
        return result;
    }


    /**
     * Sets action bar title. The passed String won't be processed in any way,
     * so it should have correct translations.
     *
     * @param title title of the action bar to set
     */
    public void setActionBarTitle(String title) {
		if (title != null) {
			ActionBar ab = getMyActionBar(getActivity());
			if (ab != null) {
				ab.setTitle(title);
			}
		}
	}

	protected ActionBar getMyActionBar(FragmentActivity fa) {
		// Returns null for any other activity, including a null one while detached; the title call
		// then does nothing.
		return fa instanceof VippieActionBarActivity ? ((VippieActionBarActivity) fa).getSupportActionBar() : null;
	}
    
    /**
     * Sets action bar title. This helper method takes the title ID, retrieves its
     * translated version and passes it to actual setActionBarTitle(String) method.
     *
     * @param titleRes title resource id.
     */
    public void setActionBarTitle(int titleRes) {
        setActionBarTitle(getString(titleRes));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // the hint is passed on only once the fragment is attached to the activity
        if(isAdded()){
            super.setUserVisibleHint(isVisibleToUser);
        }
        // Checked apart from isVisibleToUser, so the title is set whenever the fragment is
        // visible, even if the hint was not passed on.
        if (isVisible()) {
            setActionBarTitle(getName(getActivity()));
        }
    }
}
