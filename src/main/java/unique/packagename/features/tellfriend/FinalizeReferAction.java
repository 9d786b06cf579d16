/*
 * Sends the referral report as an HTTP request on an async task. doInBackground ignores the
 * actions passed to it, builds a ReferalHttpAction whose body is the params given to the
 * constructor, and runs it through the base task. When a response arrives, the referred flag is
 * set in settings, which makes ReferUtil.checkRefering stop sending reports.
 */
package unique.packagename.features.tellfriend;

import android.content.Context;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ReferalHttpAction;
import unique.packagename.settings.AndroidSettings;

class FinalizeReferAction extends HttpRequestAsyncTask {
    private String[] params;

    public FinalizeReferAction(Context context) {
        super(context);
    }

    public FinalizeReferAction(boolean blocking, Context context) {
        super(blocking, context);
    }

    public FinalizeReferAction(boolean blocking, Context context, String[] params) {
        super(blocking, context);
        this.params = params;
    }

    @Override
    protected HttpActionResponse doInBackground(IHttpAction... actions) {
        ReferalHttpAction action = new ReferalHttpAction();
        action.setRequestBody(params);

        return super.doInBackground(action);
    }

    @Override
    public void onResponseResult(HttpActionResponse response) {
        Log.d("ReferUtil: on FinalizeReferAction response result");
        AndroidSettings settings = VippieApplication.getSettings();
        // The flag is set for whatever response reaches this method; its content is not inspected.
        settings.setReferred();
    }
}
