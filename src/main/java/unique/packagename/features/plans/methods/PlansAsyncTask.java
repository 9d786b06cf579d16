/*
 * Base for plan requests that post form pairs to the /pl.ashx endpoint on a background thread and
 * pass the reply to an IPlansResponse. Subclasses name the method through getMethodName, which the
 * base puts in the m parameter, and may add pairs by extending getNameValuePair. Here
 * onPostExecute sends a non-empty reply to onResponseReceived and an empty one to onResponseError;
 * subclasses may override that rule.
 */
package unique.packagename.features.plans.methods;

import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;

public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String methodAddress = "/pl.ashx";

    protected IPlansResponse mListener;
    
    protected abstract String getMethodName(); 
    
    public PlansAsyncTask(final IPlansResponse listener) {
        mListener = listener;
    }
    
    @Override
    protected String doInBackground(final Void... params) {
        Log.i("PlansAsyncTask start doInBackground()");
        String response = "";
        final FastPostHttp fastPost = new FastPostHttpUserAuth();
        final List<NameValuePair> nameValuePairs = getNameValuePair();
        
        if (nameValuePairs != null) {
            // The full address comes from the application's server provider, built from the
            // endpoint path.
            response = fastPost.request(nameValuePairs,
                    VippieApplication.getWAServersProvider().createUri(methodAddress));
        }
        else {
            response = "001"; //come back with crafted error
        }
        
        return response;
    }

    protected List<NameValuePair> getNameValuePair() {
        // Returned as a mutable list so subclasses can append their own pairs after the m pair.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("m", getMethodName()));
        return params;
    }
    
    @Override
    protected void onPostExecute(final String resp) {
        if (mListener != null) {
            if (!resp.equals("")) {
                mListener.onResponseReceived(resp);
            } else {
                mListener.onResponseError(resp);
            }
        }
    }
    
}
