/*
 * Cancels the plan with the given id, keeping the buy task's dialog and numeric-error handling but
 * posting the cancelPlan method.
 */
package unique.packagename.features.plans.methods;

import android.content.Context;

public class CancelPlanAsyncTask extends BuyPlanAsyncTask {

    public CancelPlanAsyncTask(IPlansResponse listener, int id, Context c) {
        super(listener, id, c);
    }

    @Override
    protected String getMethodName() {
        return "cancelPlan";
    }
}
