package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Mobile top-up (no screen opens it): a number looked up, an amount chosen and paid from the balance that the
 * web API replacement keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpActivityTest {

	@Test
	public void topsUpANumberFromTheBalance() {
		WebApiServer web = AppFlow.startServer();
		String login = web.createAccount("44", "447700900123", "secret").login;
		web.money.credit(login, "7.00");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.commit();
		MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();

		((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+447700900999");
		topUp.findViewById(R.id.sel_num_proceed).performClick();
		AppFlow.waitFor(() -> topUp.findViewById(R.id.sel_amnt_list) != null);
		((ListView) topUp.findViewById(R.id.sel_amnt_list)).setItemChecked(0, true);
		topUp.findViewById(R.id.sel_amnt_confirm).performClick();
		AppFlow.waitFor(() -> topUp.findViewById(R.id.confirm) != null);
		topUp.findViewById(R.id.confirm).performClick();
		AppFlow.waitFor(() -> topUp.mCurrentFragment instanceof SummaryFragment && topUp.findViewById(R.id.summary_number) != null);

		assertEquals("+447700900999", ((TextView) topUp.findViewById(R.id.summary_number)).getText().toString());
		assertEquals(new BigDecimal("2.00"), web.money.balance(login));
		web.stop();
	}
}
