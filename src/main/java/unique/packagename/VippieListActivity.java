/*
 * A list-screen base that notifies its own static start listener and ties a finish-request handler
 * to creation and destruction. It sets the app foreground flag to true on resume and to false on
 * pause. It records no analytics, and activity listeners passed to it are not kept.
 */
package unique.packagename;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieListActivity extends ListActivity implements IActivity {
    
    /**
     * Separate from the listener in the fragment activity base, so each class needs its own
     * registration.
     */
    private static IActivityStartListener sActivityStartListener;
    private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
    
    public static void setActivityStartListener(IActivityStartListener listener) {
    	sActivityStartListener = listener;
    }
    
    public static void notifyActivityStarted() {
    	if (sActivityStartListener != null) {
    		sActivityStartListener.onActivityStarted();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifyActivityStarted();    
        finishRequestHandler.init(this);
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	VippieApplication.setApplicationForeground(true);
    }

	@Override
    protected void onPause() {
		// Cleared before super.onPause, while resume sets it after super.onResume.
		VippieApplication.setApplicationForeground(false);		
		super.onPause();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
        super.onDestroy();
	}

	/**
	 * The listener is dropped, so this activity never notifies it.
	 */
	@Override
	public void addActivityListener(IActivityListener listener) {
		//TODO: implement if needed, not needed for now
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		//TODO: implement if needed, not needed for now
	}
	
	  protected void hideKeyboard(){
		    // A null focus view makes the call throw inside the try, and the exception is only
		    // logged.
		    try {
		      InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		      if(imm != null)
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		    } catch (Exception e) {
		      Log.e("Problem hiding keyboard, will not hide", e);
		    }
	 }

	@Override
	public Context getContext() {
		return this;
	}

}
