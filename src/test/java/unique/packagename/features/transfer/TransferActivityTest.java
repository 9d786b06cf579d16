/*
 * Exercises sending credit from the Account screen's transfer row to a phone-book buddy who has an
 * account on the web API stub. setUp creates that buddy, credits the user 5.00 and syncs one
 * contact with the buddy's number, so the picker lists exactly one entry. The send helper walks
 * the whole path: it opens the transfer, picks the buddy, hands the picker's result back by hand,
 * types the amount and clicks send. Each test then checks the toast and both balances in the stub.
 */
package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * Credit transfer from the Account screen (drawer: Account) to a buddy of the phone book. The transfer URL of
 * this build is empty, so the request goes to the provisioning server, whose web API moves the amount.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

	private RegisteredUser mUser;
	private String mBuddy;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		// This is the same number as the phone-book contact added below, written without the plus
		// and spaces.
		mBuddy = mUser.web.createAccount("48", "48600100300", "Pw123456a").login;
		mUser.web.money.credit(mUser.account.login, "5.00");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** the amount typed and sent to the buddy picked on the Account screen's transfer */
	private TransferActivity send(String amount) {
		AccountFragmentActivity account = mUser.fromDrawer("Account", AccountFragmentActivity.class);
		account.findViewById(R.id.row_transfer).performClick();
		TransferActivity transfer = AppFlow.next(TransferActivity.class);
		transfer.findViewById(R.id.transfer_select_btn).performClick();
		ContactPickerForTransfer picker = AppFlow.next(ContactPickerForTransfer.class);
		ListView buddies = ((ListFragment) picker.getSupportFragmentManager().getFragments().get(0)).getListView();
		// The list fills after loading, so before row 0 is clicked the wait needs an adapter
		// holding exactly the one buddy.
		AppFlow.waitFor(() -> buddies.getAdapter() != null && buddies.getAdapter().getCount() == 1);
		buddies.performItemClick(buddies.getChildAt(0), 0, buddies.getAdapter().getItemId(0));
		// Robolectric does not pass results between activities. The request the transfer started
		// for a result is therefore paired with the picker's result code and intent and fed back
		// through receiveResult.
		Intent request = shadowOf(transfer).getNextStartedActivityForResult().intent;
		shadowOf(transfer).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The contact line must name the buddy's login, which shows the picked result reached the
		// transfer screen.
		assertEquals(transfer.getString(R.string.transfer_text_to, mBuddy),
				((TextView) transfer.findViewById(R.id.transfer_contact)).getText().toString());

		((EditText) transfer.findViewById(R.id.transfer_amount_editText)).setText(amount);
		transfer.findViewById(R.id.transfer_send_btn).performClick();
		return transfer;
	}

	@Test
	public void transferToABuddyMovesTheAmount() {
		TransferActivity transfer = send("3");
		// The sender goes from 5.00 to 5.00 - 3 = 2.00, and the buddy from 0.00 to 3.00. The
		// success toast ends with the sent amount.
		AppFlow.waitFor(() -> ShadowToast.showedToast(transfer.getString(R.string.transfer_balance_success) + "3"));
		assertEquals(new BigDecimal("2.00"), mUser.web.money.balance(mUser.account.login));
		assertEquals(new BigDecimal("3.00"), mUser.web.money.balance(mBuddy));
	}

	@Test
	public void transferAboveTheBalanceIsRefused() {
		TransferActivity transfer = send("8");
		// 8 is above the 5.00 balance, so the stub refuses with "Balance too small". The app puts
		// that reason into its failure text, and neither balance moves.
		AppFlow.waitFor(() -> ShadowToast.showedToast(transfer.getString(R.string.transfer_balance_failed, "Balance too small")));
		assertEquals(new BigDecimal("5.00"), mUser.web.money.balance(mUser.account.login));
		assertEquals(new BigDecimal("0.00"), mUser.web.money.balance(mBuddy));
	}

	@Test
	public void sendWithoutAnAmountLeavesTheScreenForOne() {
		TransferActivity transfer = send("");
		// An empty amount moves nothing and leaves the screen open. A second send of 3 on the same
		// instance then succeeds.
		assertEquals(new BigDecimal("5.00"), mUser.web.money.balance(mUser.account.login));

		((EditText) transfer.findViewById(R.id.transfer_amount_editText)).setText("3");
		transfer.findViewById(R.id.transfer_send_btn).performClick();
		AppFlow.waitFor(() -> ShadowToast.showedToast(transfer.getString(R.string.transfer_balance_success) + "3"));
		assertEquals(new BigDecimal("3.00"), mUser.web.money.balance(mBuddy));
	}
}
