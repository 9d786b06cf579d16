/*
 * A base fragment activity that, on creation, keeps the soft keyboard hidden with pan adjustment,
 * uses a 32-bit RGBA window format, notifies a process-wide start listener and ties a
 * finish-request handler to its lifetime. On resume it marks the app as foreground and records a
 * screen view under the concrete class name. On a pause that finishes it, it notifies the activity
 * listeners registered through addActivityListener.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieFragmentActivity extends FragmentActivity implements IActivity {
       
    /**
     * Static, so the one listener set here is called at onCreate by every instance of this class.
     */
    private static IActivityStartListener sActivityStartListener;
    private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private  ActivityListeners mListeners = new ActivityListeners();
    
    public static void setActivityStartListener(IActivityStartListener listener) {
    	sActivityStartListener = listener;
    }
    
    public static void notifyActivityStarted() {
    	if (sActivityStartListener != null) {
    		sActivityStartListener.onActivityStarted();
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | 
									  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
        notifyActivityStarted();
        finishRequestHandler.init(this);
	}
	
	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
		storeAnaliticsData();
	}


	public void storeAnaliticsData() {
		// Tracking failures are caught as Throwable and logged, so they never break resume.
		try {
			Tracker mTracker = VippieApplication.getTracker();
	        mTracker.setScreenName(getClass().getName());
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());			
		} catch (Throwable t) {			 
			Log.e("VippieFragmentActivity", t);
		}
	}

	@Override
	protected void onDestroy() {
		// Released here to pair with the init call in onCreate.
		finishRequestHandler.destroy();
        super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a pause that ends the activity notifies listeners; ordinary pauses do not.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(true);		
	}
	
	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
	
	protected void hideKeyboard(){
		// When no view has focus, getCurrentFocus returns null. The resulting exception is caught
		// and logged, and the keyboard is left as is.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}
}
