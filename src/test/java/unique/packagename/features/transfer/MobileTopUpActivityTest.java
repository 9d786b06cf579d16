/*
 * Drives the top-up activity through its steps (number, amount, confirm, summary) against a web
 * API stub started in setUp. setUp gives that stub an account credited 7.00 and writes its login
 * and password into the app settings, so the activity's requests run as that account. The helper
 * onTheConfirmStep types a number, proceeds, checks the first amount and stops once the confirm
 * button exists. The tests then confirm, with or without a rotation first, and read both the
 * summary view and the stub's balance. A separate test checks that a number whose lookup fails
 * stays on the first step, and that one which succeeds yields its country.
 */
package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Mobile top-up (no screen opens it): a number looked up (its country found by its prefix), an amount chosen and
 * paid from the balance that the web API replacement keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpActivityTest {

	private WebApiServer mWeb;
	private String mLogin;

	@Before
	public void setUp() {
		mWeb = AppFlow.startServer();
		// The returned login is the key for crediting and for reading the balance afterwards.
		mLogin = mWeb.createAccount("44", "447700900123", "secret").login;
		mWeb.money.credit(mLogin, "7.00");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, mLogin);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		// Committed before any test builds the activity.
		editor.commit();
	}

	@After
	public void tearDown() {
		mWeb.stop();
	}

	@Test
	public void topsUpANumberFromTheBalance() {
		MobileTopUpActivity topUp = onTheConfirmStep(Robolectric.buildActivity(MobileTopUpActivity.class).setup());
		topUp.findViewById(R.id.confirm).performClick();
		// Waits for both the summary fragment and its number view, since the confirm request
		// completes while the test thread waits.
		AppFlow.waitFor(() -> topUp.mCurrentFragment instanceof SummaryFragment && topUp.findViewById(R.id.summary_number) != null);

		assertEquals("+447700900999", ((TextView) topUp.findViewById(R.id.summary_number)).getText().toString());
		// 7.00 credited minus the first listed amount leaves 2.00, so that amount is charged as
		// 5.00.
		assertEquals(new BigDecimal("2.00"), mWeb.money.balance(mLogin));
	}

	@Test
	public void turningTheDeviceOnTheConfirmStepKeepsTheChosenTopUp() {
		ActivityController<MobileTopUpActivity> controller = Robolectric.buildActivity(MobileTopUpActivity.class).setup();
		onTheConfirmStep(controller);

		// Setting the land qualifier before configurationChange makes Robolectric recreate the
		// activity in landscape. The new instance must still hold the chosen number and amount,
		// because the test only clicks confirm on it.
		RuntimeEnvironment.setQualifiers("+land");
		MobileTopUpActivity turned = controller.configurationChange().get();
		turned.findViewById(R.id.confirm).performClick();
		// Also requiring confirm to be gone tells the summary step apart from the confirm step,
		// since this test does not check mCurrentFragment on the new instance.
		AppFlow.waitFor(() -> turned.findViewById(R.id.summary_number) != null && turned.findViewById(R.id.confirm) == null);

		assertEquals("+447700900999", ((TextView) turned.findViewById(R.id.summary_number)).getText().toString());
		assertEquals(new BigDecimal("2.00"), mWeb.money.balance(mLogin));
	}

	/** the top-up of +447700900999 by the first amount, up to its confirm step */
	private static MobileTopUpActivity onTheConfirmStep(ActivityController<MobileTopUpActivity> controller) {
		// The controller is already set up, so get returns the live activity. The helper drives
		// its views and returns that same instance.
		MobileTopUpActivity topUp = controller.get();
		((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+447700900999");
		topUp.findViewById(R.id.sel_num_proceed).performClick();
		AppFlow.waitFor(() -> topUp.findViewById(R.id.sel_amnt_list) != null);
		((ListView) topUp.findViewById(R.id.sel_amnt_list)).setItemChecked(0, true);
		topUp.findViewById(R.id.sel_amnt_confirm).performClick();
		AppFlow.waitFor(() -> topUp.findViewById(R.id.confirm) != null);
		return topUp;
	}

	@Test
	public void lookupFindsTheCountryOfTheNumber() {
		MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();

		((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+33 612 345 678");
		topUp.findViewById(R.id.sel_num_proceed).performClick();
		// For this French number the lookup fails and shows transfer_failed, and the activity
		// stays on the number step.
		AppFlow.waitFor(() -> ShadowToast.showedToast(topUp.getString(R.string.transfer_failed)));
		assertTrue(topUp.mCurrentFragment instanceof SelectNumberFragment);

		((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+48 501 200 300");
		topUp.findViewById(R.id.sel_num_proceed).performClick();
		AppFlow.waitFor(() -> topUp.findViewById(R.id.sel_amnt_list) != null);
		// getResponse holds the lookup's JSON, and for the +48 prefix its countryName is Poland.
		assertEquals("Poland", topUp.getResponse().optString("countryName"));
	}
}
