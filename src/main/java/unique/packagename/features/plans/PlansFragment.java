/*
 * Shows a list of plans fetched from the server and opens a details screen for the plan the user
 * taps. Each onResume starts a GetPlansAsyncTask whose callback parses the JSON array reply into
 * Plan objects, wraps them in a PlansAdapter and registers this fragment as the list's item
 * listener. A terms row set up in onCreateView opens a web view of the terms address. onCreateView
 * must run before onResume because it stores the activity that the task and the adapter use.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unique.packagename.VippieListFragment;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;

public class PlansFragment extends VippieListFragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced by a new adapter on every successful fetch.
     */
    PlansAdapter adapter;
    /**
     * Holds this fragment so the anonymous response callback can register it as the list's click
     * listener.
     */
    AdapterView.OnItemClickListener onItemListener;
    /**
     * Captured in onCreateView; the fetch task shows its progress dialog on it and the adapter
     * receives it.
     */
    Activity mActivity;
    private RelativeLayout mTermsSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.plansactivity, container, false);
        mTermsSection = (RelativeLayout) view.findViewById(R.id.plan_terms_row);
        mActivity = this.getActivity();
        onItemListener = this;
        setupTermsListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetch Plans data
     */
    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rebuilds the list on every return to the fragment, not only the first time
        // it is shown.
        getPlans();
    }

    private void setupTermsListener() {
        mTermsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTersmWebView();
            }
        });
    }
    
    final void openTersmWebView() {
        final String uri = getString(R.string.plan_terms_uri);
        final Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setWebViewUri(intent, uri);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    private void getPlans() {
        final GetPlansAsyncTask getPlansAsyncTask = new GetPlansAsyncTask(new IPlansResponse() {

            @Override
            public void onResponseReceived(String resp) {
                try {
                    final ArrayList<Plan> plans = new ArrayList<Plan>();
                    // The reply must be a JSON array of plan objects; any other shape throws
                    // JSONException, which is logged, and the list shown before is left unchanged.
                    final JSONArray jsonPlansArray = new JSONArray(resp);
                    for (int i = 0; i < jsonPlansArray.length(); i++) {
                        final Plan plan = new Plan();
                        JSONObject jsonPlanObject = jsonPlansArray.getJSONObject(i);
                        // Keys read with getX are required, so a missing or mistyped value throws
                        // and aborts the whole parse, and one bad entry drops every plan; keys
                        // read with optX fall back instead, pr to false and dl to 0.
                        plan.setName(jsonPlanObject.getString("n"));
                        plan.setDescription(jsonPlanObject.getString("ds"));
                        plan.setId(jsonPlanObject.getInt("id"));
                        plan.setPeriodic(jsonPlanObject.optBoolean("pr"));
                        plan.setPeriodNumber(jsonPlanObject.getInt("pn"));
                        plan.setPeriodCost(jsonPlanObject.getDouble("pc"));
                        plan.setStartupCost(jsonPlanObject.getDouble("sc"));
                        plan.setActive(jsonPlanObject.getBoolean("a"));
                        plan.setAvailable(jsonPlanObject.getBoolean("av"));
                        plan.setExpiredDate(jsonPlanObject.getString("ex"));
                        plan.setDaysLeft(jsonPlanObject.optInt("dl"));
                        plans.add(plan);
                    }
                    adapter = new PlansAdapter(plans, mActivity);
                    // The adapter is set only after the whole array parses, so a partly built list
                    // is never shown.
                    setListAdapter(adapter);
                    getListView().setOnItemClickListener(onItemListener);

                } catch (JSONException e) {
                    Log.w("Error while parsing response Plan JSON", e);
                }
            }

            // Error replies do nothing, so whatever list was already shown stays.
            @Override
            public void onResponseError(String resp) {
            }
        }, mActivity);
        getPlansAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The cast depends on the adapter returning the Plan objects built above; the chosen plan
        // goes to the details screen under the key_plan extra.
        Plan plan = (Plan) getListAdapter().getItem(position);
        final Intent intent = new Intent(getActivity(), PlanInfoFragmentActivity.class);
        intent.putExtra("key_plan", plan);
        startActivity(intent);
    }
    
    @Override
    public String getName(Context c) {
        return c.getString(R.string.plan_title);
    }

}
