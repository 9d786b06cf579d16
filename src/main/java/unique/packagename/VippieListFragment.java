package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

/**
 * VippieListFragment wrapper.
 */
public abstract class VippieListFragment extends ListFragment implements IVippieFragment {
        
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to the fragment records another screen view.
        storeAnaliticsData();
    }
	

	/**
	 * Stores Google Analytics screen visit.
	 */
	public void storeAnaliticsData() {
		// Catching Throwable means a null tracker or any analytics failure is only logged and
		// never breaks onStart.
		try {
			Tracker mTracker = VippieApplication.getTracker();
	        mTracker.setScreenName(getClass().getName());
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());			
		} catch (Throwable t) {			 
			Log.e("VippieListFragment", t);
		}
	}
    
    public void hideKeyboard(){
    	try {
			// getActivity is null while detached and getCurrentFocus can be null; either exception
			// is caught and logged.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			  if(imm != null)
			    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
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
        // Without an activity there is nothing to update, so callers drop callbacks that arrive
        // after detach.
        if (!isAdded()) {
            Log.e("Can't perform callback action " + callbackName + ", fragment " + getClass().getName() + " not added/attached to view");
            result = false;
        }
        return result;
    }


    /**
     * Name of the fragment, used as the action bar title.
     *
     * @param context - context to provide properly translated version of the name.
     * @return null by default.
     */
    @Override
	public String getName(Context context) {		
		// Returning null leaves the action bar title unchanged; subclasses override this to supply
		// one.
		return null;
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
		// Returns null for any other activity, including a null one while detached, so no title is
		// set.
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
        // Unlike VippieFragment, the hint is always passed on. The title changes only when the
        // hint is true and the fragment is visible.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isVisible()) {
            setActionBarTitle(getName(getActivity()));
        }
    }
}
