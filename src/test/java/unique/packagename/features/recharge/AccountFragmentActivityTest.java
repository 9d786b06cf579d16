package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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
import unique.packagename.settings.SettingsEditor;
import unique.packagename.version.VParameters;

/**
 * The account jobs from the Account screen of a registered user, against the web API replacement, which keeps
 * the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentActivityTest {

	private WebApiServer mWeb;
	private WebApiServer.Account mAlice;
	private AccountFragmentActivity mAccount;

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
		mAccount = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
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

	/** clicks the row and starts the screen it asks for */
	private <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		from.findViewById(row).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBalanceAndOpensTheTopUpPage() throws Exception {
		await(() -> "$3.00".equals(text(mAccount, R.id.recharge_balance)));

		TopUpPopUp page = open(mAccount, R.id.row_web_payments, TopUpPopUp.class);
		WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(VParameters.RECHARGE_URL + "?login=" + mAlice.login, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void buysAPlanWhenTheBalanceCoversIt() throws Exception {
		PlansFragmentActivity plans = open(mAccount, R.id.row_plans, PlansFragmentActivity.class);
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
		DidActivity numbers = open(mAccount, R.id.row_numbers, DidActivity.class);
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
}
