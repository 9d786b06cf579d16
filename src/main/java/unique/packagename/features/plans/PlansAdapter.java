/*
 * Turns the list of plans it is given into recycled list rows; the list is kept by reference, not
 * copied.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

/**
 * Rows of PlansFragment: name, description and, for an active plan, the days left.
 */
public class PlansAdapter extends BaseAdapter {

	private final ArrayList<Plan> mPlans;
	private final Activity mActivity;

	public PlansAdapter(ArrayList<Plan> plans, Activity activity) {
		mPlans = plans;
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mPlans.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the server plan ids rather than positions.
		return mPlans.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.plans_list_row, parent, false);
		}
		// The state text is set to empty for inactive plans, so a recycled row never keeps the
		// days left of the plan it showed before.
		Plan plan = mPlans.get(position);
		((TextView) convertView.findViewById(R.id.plan_row_name)).setText(plan.getName());
		((TextView) convertView.findViewById(R.id.plan_row_desc)).setText(plan.getDescription());
		((TextView) convertView.findViewById(R.id.plan_row_state)).setText(plan.isActive()
				? mActivity.getString(R.string.plan_time_left, plan.getDaysLeft()) : "");
		return convertView;
	}
}
