/*
 * Shows one plan and keeps it in step with the server. onCreate draws the plan from the intent at
 * once, then asks for its current state; every plan reply rewrites the shared mPlan, redraws it
 * through showPlan and asks the balance handler to refresh. Buy and cancel clicks start tasks with
 * the plan id and this activity as listener, so their replies take the same path, and failures end
 * in a toast.
 */
package unique.packagename.features.plans;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.plans.methods.BuyPlanAsyncTask;
import unique.packagename.features.plans.methods.CancelPlanAsyncTask;
import unique.packagename.features.plans.methods.GetSinglePlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;

/**
 * Details of one plan (intent extra "key_plan"): buys or extends it, or cancels an active one.
 * The server takes the price from the balance; it answers "402" when the balance is too low.
 */
public class PlanInfoFragmentActivity extends VippieActionBarActivity implements IPlansResponse {

	/**
	 * Error reply meaning the balance does not cover the price; any other error text is shown as a
	 * connection problem.
	 */
	private static final String NOT_ENOUGH_MONEY = "402";

	private Plan mPlan;
	private TextView mDescription;
	private TextView mState;
	private Button mBuy;
	private Button mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_info);
		mPlan = (Plan) getIntent().getSerializableExtra("key_plan");
		mDescription = (TextView) findViewById(R.id.plan_info_desc);
		mState = (TextView) findViewById(R.id.plan_info_state);
		mBuy = (Button) findViewById(R.id.plan_info_buy);
		mCancel = (Button) findViewById(R.id.plan_info_cancel);
		mBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BuyPlanAsyncTask(PlanInfoFragmentActivity.this, mPlan.getId(), PlanInfoFragmentActivity.this).execute();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CancelPlanAsyncTask(PlanInfoFragmentActivity.this, mPlan.getId(), PlanInfoFragmentActivity.this).execute();
			}
		});
		// Draws the intent's copy first so the screen is filled before the server answers; the
		// request needs only the id.
		showPlan();
		new GetSinglePlanAsyncTask(this, mPlan.getId()).execute();
	}

	private void showPlan() {
		setActionBarTitle(mPlan.getName());
		mDescription.setText(mPlan.getDescription());
		mState.setText(mPlan.isActive() ? getString(R.string.plan_info_plan_active) + " "
				+ getString(R.string.plan_time_left, mPlan.getDaysLeft()) : "");
		// Extending an active plan costs the period cost alone, while a new purchase adds the
		// startup cost; e.g. period 5.00 and startup 2.50 on an inactive plan give 7.50.
		double price = mPlan.getPeriodCost() + (mPlan.isActive() ? 0 : mPlan.getStartupCost());
		// Locale.US keeps a dot as the decimal separator whatever the device locale, so 7.5
		// becomes "7.50" before Money adds the currency.
		mBuy.setText(getString(mPlan.isActive() ? R.string.plan_info_extend : R.string.plan_info_buy) + " "
				+ Money.getFormatedValueCurrency(String.format(Locale.US, "%.2f", price)));
		// An unavailable plan can be neither bought nor extended; cancel is offered only while the
		// plan is active.
		mBuy.setEnabled(mPlan.isAvailable());
		mCancel.setVisibility(mPlan.isActive() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The plan as the server now has it (after getPlan, buyPlan or cancelPlan).
	 */
	@Override
	public void onResponseReceived(String resp) {
		try {
			JSONObject json = new JSONObject(resp);
			// a, av and ex are required: if any is missing, the JSONException skips the redraw and
			// the screen keeps its last state, while a missing dl reads as 0.
			mPlan.setActive(json.getBoolean("a"));
			mPlan.setAvailable(json.getBoolean("av"));
			mPlan.setExpiredDate(json.getString("ex"));
			mPlan.setDaysLeft(json.optInt("dl"));
			showPlan();
			// The balance is refreshed after each plan reply, since buying or extending takes the
			// price from it.
			IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
			if (balanceHandler != null) {
				balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
			}
		} catch (JSONException e) {
			Log.w("PlanInfoFragmentActivity: no plan in " + resp, e);
		}
	}

	@Override
	public void onResponseError(String resp) {
		Toast.makeText(this, NOT_ENOUGH_MONEY.equals(resp) ? R.string.plan_info_not_enough_money
				: R.string.plan_info_cannot_connect_with_server, Toast.LENGTH_LONG).show();
	}

	@Override
	public String getName() {
		return getString(R.string.plan_title);
	}
}
