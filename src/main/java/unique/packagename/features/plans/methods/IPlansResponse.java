/*
 * Callbacks that receive a plan task's reply as either success or error.
 */
package unique.packagename.features.plans.methods;

public interface IPlansResponse {

    public void onResponseReceived(final String resp);
    
    public void onResponseError(final String resp);
    
}
