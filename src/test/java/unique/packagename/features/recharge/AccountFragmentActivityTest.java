package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import stubs.webapi.WebApiServer;
import unique.packagename.VippieApplication;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlanInfoFragmentActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.widget.LinearListView;

/**
 * The account jobs from the Account screen of a registered user, against the web API replacement, which keeps
 * the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentActivityTest {

	private WebApiServer mWeb;
	private WebApiServer.Account mAlice;

	@Before
	public void setUp() throws Exception {
		mWeb = WebApiServer.start();
		mAlice = mWeb.createAccount("44", "447700900123", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, mAlice.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.setSetting(SettingsEditor.KEY_WEB_SERVER_URL, mWeb.url());
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		mWeb.money.credit(mAlice.login, "3.00");
	}

	@After
	public void tearDown() {
		mWeb.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** the screen an Account row opens (the Account screen itself waits for the transfer screen's picker) */
	private <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void buysAPlanWhenTheBalanceCoversIt() throws Exception {
		PlansFragmentActivity plans = open(PlansFragmentActivity.class);
		ListView list = (ListView) plans.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(plans).getNextStartedActivity();
		PlanInfoFragmentActivity plan = Robolectric.buildActivity(PlanInfoFragmentActivity.class, next).setup().get();
		Button buy = (Button) plan.findViewById(R.id.plan_info_buy);

		buy.performClick();
		await(() -> ShadowToast.showedToast(plan.getString(R.string.plan_info_not_enough_money)));

		mWeb.money.credit(mAlice.login, "2.00");
		buy.performClick();
		await(() -> plan.findViewById(R.id.plan_info_cancel).getVisibility() == View.VISIBLE);
		assertEquals(new BigDecimal("0.00"), mWeb.money.balance(mAlice.login));
		assertTrue(text(plan, R.id.plan_info_state).startsWith(plan.getString(R.string.plan_info_plan_active)));
	}

	@Test
	public void buysANumber() throws Exception {
		DidActivity numbers = open(DidActivity.class);
		Spinner countries = (Spinner) numbers.findViewById(R.id.did_country);
		await(() -> countries.getAdapter() != null && countries.getAdapter().getCount() == 3);
		countries.setSelection(1);

		numbers.findViewById(R.id.did_order).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinearLayout mine = (LinearLayout) numbers.findViewById(R.id.did_numbers);
		await(() -> mine.getChildCount() == 1);
		assertEquals(new BigDecimal("1.50"), mWeb.money.balance(mAlice.login));
		assertTrue(((TextView) mine.getChildAt(0)).getText().toString().startsWith("+1555"));
	}

	@Test
	public void showsTheRatesOfTheSimCountry() throws Exception {
		shadowOf((TelephonyManager) VippieApplication.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
		RatesActivity rates = open(RatesActivity.class);
		LinearListView calls = (LinearListView) rates.findViewById(R.id.rates_cr);
		await(() -> calls.getChildCount() == 2);

		View mobile = calls.getChildAt(1);
		assertEquals("United Kingdom Mobile", ((TextView) mobile.findViewById(R.id.rate_row_country)).getText().toString());
		assertEquals("$0.08", ((TextView) mobile.findViewById(R.id.rate_row_rate)).getText().toString());
		assertEquals(View.VISIBLE, rates.findViewById(R.id.rates_sms_rates).getVisibility());
	}
}
