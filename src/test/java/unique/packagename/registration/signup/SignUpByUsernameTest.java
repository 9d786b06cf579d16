/*
 * Covers the e-mail path of the log-in screen: creating a user id, activating it through the
 * e-mailed link, and logging in, against a WebApiServer started for each test. Tests reach the
 * log-in screen through openLogIn and fill fields by id with type. They read the outcome from the
 * latest toast, the latest dialog, or whether the activity is finishing. Accounts prepared on the
 * server beforehand, such as a taken username or a device count, decide which answer the app gets.
 */
package unique.packagename.registration.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unique.packagename.AppFlow.next;
import static unique.packagename.AppFlow.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

@RunWith(RobolectricTestRunner.class)
public class SignUpByUsernameTest {

	private WebApiServer server;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Main -> Welcome -> "e-mail": the log-in screen */
	private SignUpActivity openLogIn() {
		Activity welcome = AppFlow.launch();
		welcome.findViewById(R.id.email).performClick();
		return next(SignUpActivity.class);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Compares the resolved string of the resource with the text of the latest toast.
	 */
	private static void waitForToast(final Activity activity, final int text) {
		waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void logIn(SignUpActivity signUp, String user, String password) {
		type(signUp, R.id.username, user);
		type(signUp, R.id.password, password);
		signUp.findViewById(R.id.button_log_in).performClick();
	}

	@Test
	public void signUpWithUserIdThenActivateAndLogIn() throws Exception {
		final SignUpActivity signUp = openLogIn();
		signUp.findViewById(R.id.sign_up).performClick();
		// Tapping sign-up brings in the sign-up form, and its confirm-password field appearing
		// shows it is ready to be filled.
		waitFor(() -> signUp.findViewById(R.id.confirm_password) != null);
		type(signUp, R.id.username, "alice");
		type(signUp, R.id.password, "Secret12");
		type(signUp, R.id.confirm_password, "Secret12");
		type(signUp, R.id.email, "alice@mail.example");
		signUp.findViewById(R.id.button_continue).performClick();

		// An accepted sign-up is answered with a dialog, and its positive button brings back the
		// log-in form.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> signUp.findViewById(R.id.button_log_in) != null);
		signUp.findViewById(R.id.button_log_in).performClick();
		// Before the link is opened, logging in is refused as not activated.
		waitForToast(signUp, R.string.registration_not_activated);

		// Cuts the e-mail down to its http link. Opening that link must answer 200, after which
		// the same log-in goes through.
		String link = server.lastMessageTo("alice@mail.example").replaceAll(".*(http\\S+).*", "$1");
		assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
		signUp.findViewById(R.id.button_log_in).performClick();
		waitFor(() -> signUp.isFinishing());

		next(Main.class);
		String login = VippieApplication.getSettings().getUserName();
		assertEquals("alice", server.findAccount(login).username);
		assertEquals(login, Authenticator.getAccount(signUp).name);
	}

	@Test
	public void takenIdAndBadEmailShowTheirMessages() {
		// An existing account given the username alice makes the id typed below a taken one.
		WebApiServer.Account taken = server.createAccount("44", "447700900001", "Secret12");
		taken.username = "alice";
		final SignUpActivity signUp = openLogIn();
		signUp.findViewById(R.id.sign_up).performClick();
		waitFor(() -> signUp.findViewById(R.id.confirm_password) != null);
		type(signUp, R.id.username, "alice");
		type(signUp, R.id.password, "Secret12");
		type(signUp, R.id.confirm_password, "Secret12");
		type(signUp, R.id.email, "alice@mail");
		signUp.findViewById(R.id.button_continue).performClick();
		// The malformed address "alice@mail" is refused at once, so the toast is checked without
		// waiting.
		assertEquals(signUp.getString(R.string.registration_invalid_email), ShadowToast.getTextOfLatestToast());

		type(signUp, R.id.email, "alice@mail.example");
		signUp.findViewById(R.id.button_continue).performClick();
		// The taken-id message is formatted with the app name, so the expected text is built the
		// same way.
		waitFor(() -> signUp.getString(R.string.registration_used_vippie_id, signUp.getString(R.string.app_name))
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInWithUserIdAndPassword() {
		WebApiServer.Account bob = server.createAccount("48", "48501000200", "Secret12");
		bob.username = "bob";
		final SignUpActivity signUp = openLogIn();

		logIn(signUp, "bob", "wrong1A");
		waitForToast(signUp, R.string.registration_wrong_user_pass);

		// With three devices on the account, the right password still does not log in. A new
		// dialog appears and is gone again, the screen stays, and no user name is stored.
		bob.devices = 3;
		final Dialog before = ShadowDialog.getLatestDialog();
		logIn(signUp, "bob", "Secret12");
		waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(signUp.isFinishing());
		assertEquals("", VippieApplication.getSettings().getUserName());

		// With no devices the log-in succeeds. The stored user name is the account's login, the
		// display name is its number, and the server now counts one device.
		bob.devices = 0;
		logIn(signUp, "bob", "Secret12");
		waitFor(() -> signUp.isFinishing());
		assertEquals(bob.login, VippieApplication.getSettings().getUserName());
		assertEquals("48501000200", VippieApplication.getSettings().getDisplayName());
		assertEquals(1, bob.devices);
	}
}
