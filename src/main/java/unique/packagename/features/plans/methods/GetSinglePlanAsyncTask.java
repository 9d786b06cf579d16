/*
 * Requests one plan by id with the getPlan method, adding the id as JSON in a pm parameter next to
 * the base m parameter.
 */
package unique.packagename.features.plans.methods;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSinglePlanAsyncTask extends PlansAsyncTask {
    
    protected int id;

    public GetSinglePlanAsyncTask(IPlansResponse listener, int id) {
        super(listener);
        this.id = id;
    }

    @Override
    protected String getMethodName() {
        return "getPlan";
    }
    
    protected List<NameValuePair> getNameValuePair() {
        List<NameValuePair> params = super.getNameValuePair();
        final JSONObject json = new JSONObject();
        
        try {
            json.put("id", id);
            // For id 7 the posted pairs are m=getPlan and pm={"id":7}.
            params.add(new BasicNameValuePair("pm", json.toString()));
        } catch (JSONException e) {
            Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
            // Returning null makes doInBackground skip the request and reply 001.
            params = null;
        }
        
        return params;
    }

}
