/*
 * Exercises the Account screen and the screens its rows open for a RegisteredUser whose stub
 * server balance is credited $3.00 in setUp. Each row test calls open, which clicks the row and
 * takes the activity it started, then waits until the stub's lists and balance have loaded.
 * Purchases are checked on both sides: in the views and in mWeb.money, where the stub keeps the
 * balance. tearDown closes the harness after every test.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlanInfoFragmentActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.version.VParameters;
import unique.packagename.widget.LinearListView;

/**
 * The Account screen of a registered user with $3.00 (drawer: Account) and the screens of its rows, against the web
 * API replacement, which keeps the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentActivityTest {

	private RegisteredUser mUser;
	private WebApiServer mWeb;
	private String mLogin;
	private AccountFragmentActivity mAccount;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mWeb = mUser.web;
		mLogin = mUser.account.login;
		// Credits are decimal strings, so fractions of a cent such as "1.175" keep their exact
		// value.
		mWeb.money.credit(mLogin, "3.00");
		mAccount = mUser.fromDrawer("Account", AccountFragmentActivity.class);
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** the screen the Account row opens */
	private <T extends Activity> T open(int row, Class<T> screen) {
		mAccount.findViewById(row).performClick();
		return AppFlow.next(screen);
	}

	@Test
	public void showsTheBalanceAndPricesAndOpensTheTopUpPage() {
		TextView balance = (TextView) mAccount.findViewById(R.id.recharge_balance);
		AppFlow.waitFor(() -> "$3.00".equals(balance.getText().toString()));
		// the online shop's price list (SOAP)
		LinearListView prices = (LinearListView) mAccount.findViewById(R.id.recharge_list);
		// The stub's price list has four entries, the first shown as "$5".
		AppFlow.waitFor(() -> prices.getChildCount() == 4);
		assertEquals("$5", ((TextView) prices.getChildAt(0).findViewById(R.id.recharge_row_value)).getText().toString());

		TopUpPopUp page = open(R.id.row_web_payments, TopUpPopUp.class);
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The top-up page loads the recharge address with the user's login as query parameter.
		assertEquals(VParameters.RECHARGE_URL + "?login=" + mLogin, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void buysAPlanWhenTheBalanceCoversIt() {
		PlansFragmentActivity plans = open(R.id.row_plans, PlansFragmentActivity.class);
		ListView list = (ListView) plans.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Calls the item listener for position 0 without a row view.
		list.performItemClick(null, 0, 0);
		PlanInfoFragmentActivity plan = AppFlow.next(PlanInfoFragmentActivity.class);
		View buy = plan.findViewById(R.id.plan_info_buy);

		buy.performClick();
		// $3.00 does not cover the first plan, so buying is refused with a toast.
		AppFlow.waitFor(() -> ShadowToast.showedToast(plan.getString(R.string.plan_info_not_enough_money)));

		// The balance is now $5.00, and after the purchase it is $0.00, so the first plan costs
		// exactly $5.00.
		mWeb.money.credit(mLogin, "2.00");
		buy.performClick();
		// The cancel button showing marks that the plan was bought.
		AppFlow.waitFor(() -> plan.findViewById(R.id.plan_info_cancel).getVisibility() == View.VISIBLE);
		assertEquals(new BigDecimal("0.00"), mWeb.money.balance(mLogin));
	}

	@Test
	public void buysANumber() {
		DidActivity numbers = orderANumberOfTheSecondCountry();
		LinearLayout mine = (LinearLayout) numbers.findViewById(R.id.did_numbers);
		AppFlow.waitFor(() -> mine.getChildCount() == 1);
		// $3.00 minus the $1.50 number leaves $1.50.
		assertEquals(new BigDecimal("1.50"), mWeb.money.balance(mLogin));
		assertTrue(((TextView) mine.getChildAt(0)).getText().toString().startsWith("+1555"));
	}

	@Test
	public void showsTheBalanceLeftByANumberRoundedToTheCent() {
		TextView balance = (TextView) mAccount.findViewById(R.id.recharge_balance);
		AppFlow.waitFor(() -> "$3.00".equals(balance.getText().toString()));
		// The balance is now 3.00 + 1.175 = 4.175.
		mWeb.money.credit(mLogin, "1.175");

		// a number for $1.50 leaves $2.675
		orderANumberOfTheSecondCountry();
		// Waits on a prefix so a wrong last digit fails in the assertion below instead of as a
		// timeout; 2.675 shown as "$2.68" means the half cent rounds up.
		AppFlow.waitFor(() -> balance.getText().toString().startsWith("$2.6"));
		assertEquals("$2.68", balance.getText().toString());
	}

	/** the numbers screen, where a number of the second country in its list ($1.50) was ordered */
	private DidActivity orderANumberOfTheSecondCountry() {
		DidActivity numbers = open(R.id.row_numbers, DidActivity.class);
		Spinner countries = (Spinner) numbers.findViewById(R.id.did_country);
		// The stub offers three countries; index 1 is the second, whose numbers cost $1.50.
		AppFlow.waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() == 3);
		countries.setSelection(1);
		numbers.findViewById(R.id.did_order).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return numbers;
	}

	@Test
	public void showsTheRatesOfTheSimCountry() {
		shadowOf((TelephonyManager) VippieApplication.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setSimCountryIso("gb");
		RatesActivity rates = open(R.id.row_rates, RatesActivity.class);
		LinearListView calls = (LinearListView) rates.findViewById(R.id.rates_cr);
		// Two rows for that country; the second is the mobile rate at $0.08.
		AppFlow.waitFor(() -> calls.getChildCount() == 2);

		View mobile = calls.getChildAt(1);
		assertEquals("United Kingdom Mobile", ((TextView) mobile.findViewById(R.id.rate_row_country)).getText().toString());
		assertEquals("$0.08", ((TextView) mobile.findViewById(R.id.rate_row_rate)).getText().toString());
	}
}
