/*
 * Fetches the plan list with the getPlans method while a progress message is shown, which the user
 * can back out of. Cancelling the dialog cancels the task, and the reply reaches the listener
 * through the base class's check for an empty or non-empty reply.
 */
package unique.packagename.features.plans.methods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.jalvatra.vippie2.R;

public class GetPlansAsyncTask extends PlansAsyncTask {

    private ProgressDialog progressDialog;
    private Activity mActivity;

    public GetPlansAsyncTask(IPlansResponse listener, Activity a) {
        super(listener);
        mActivity = a;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handleBackButton();
            }
        });
        // Only the back button can cancel the dialog; a tap outside it does not.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mActivity.getString(R.string.profile_progress_message));
        progressDialog.show();
    }

    protected void handleBackButton() {
        // A cancelled AsyncTask does not get onPostExecute, so after a back press the listener is
        // not called.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(String resp) {
        // The dismiss is skipped when the activity is finishing or the dialog is no longer
        // showing.
        if (progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing()) {
            progressDialog.dismiss();
        }
        super.onPostExecute(resp);
    }

    @Override
    protected String getMethodName() {
        return "getPlans";
    }
}
