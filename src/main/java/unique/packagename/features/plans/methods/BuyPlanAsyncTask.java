/*
 * Buys the plan with the given id by posting the buyPlan method with that id, while a please-wait
 * dialog is shown. Unlike its base, it treats an all-digit reply as an error code and any other
 * reply as success.
 */
package unique.packagename.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.util.StringUtils;

public class BuyPlanAsyncTask extends GetSinglePlanAsyncTask {

    private ProgressDialog progressDialog;
    private Context mContext;

    public BuyPlanAsyncTask(IPlansResponse listener, int id, Context c) {
        super(listener, id);
        mContext = c;
    }
     
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.please_wait));
    }

    @Override
    protected String getMethodName() {
        return "buyPlan";
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        // An empty or null reply becomes 999 so it takes the error path like any other numeric
        // code; the 001 that the base returns when parameters cannot be built also ends up there.
        if (StringUtils.isNullOrEmpty(response)) {
            response = "999";
        }
        Log.d("xxxA Buy result is ="+response);
        // The base onPostExecute is not called, so this fully replaces its empty-string rule.
        if (mListener != null) {
            if (!isNumeric(response)) {
                mListener.onResponseReceived(response);
            } else {
                mListener.onResponseError(response);
            }
        }
    }
    
    private boolean isNumeric(String msg) {
        return msg.matches("\\d+");
    }

}
