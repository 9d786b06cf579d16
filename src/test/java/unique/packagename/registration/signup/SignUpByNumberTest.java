/*
 * Drives sign-up by phone number end to end under Robolectric, against a WebApiServer started for
 * each test and stopped after it. Each test goes from the welcome screen to the number form
 * through enterNumber and waits for the code fragment. It then reads the code the server sent to
 * the full international number and types it in. Success means the activity finishes and the
 * settings, the server account and the system account agree on the login. The numbers show the
 * conversion the app must make: GB "07700 900123" has to reach the server as +447700900123 and be
 * stored as 447700900123.
 */
package unique.packagename.registration.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unique.packagename.AppFlow.next;
import static unique.packagename.AppFlow.waitFor;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;

@RunWith(RobolectricTestRunner.class)
public class SignUpByNumberTest {

	private WebApiServer server;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Main -> Welcome -> "phone number" -> the number typed for the country picked */
	private SignUpActivity enterNumber(String iso, String number) {
		Activity welcome = AppFlow.launch();
		welcome.findViewById(R.id.phone_number).performClick();
		SignUpActivity signUp = next(SignUpActivity.class);
		Spinner countries = (Spinner) signUp.findViewById(R.id.country_spinner);
		// The position comes from the adapter's ISO lookup, so the test does not depend on where
		// the country sits in the list.
		countries.setSelection(((CountryAdapter) countries.getAdapter()).findCountryPosByIso(iso));
		((EditText) signUp.findViewById(R.id.phone_number)).setText(number);
		// Returns right after the click and the app answers later, so callers wait for the
		// fragment or toast they expect.
		signUp.findViewById(R.id.button_continue).performClick();
		return signUp;
	}

	/**
	 * Returns the fragment now in the contentFragment container; its type tells the tests which
	 * sign-up step is on screen.
	 */
	private static Fragment shown(SignUpActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
	}

	private static void typeCode(SignUpActivity signUp, String code) {
		((EditText) signUp.findViewById(R.id.code)).setText(code);
	}

	/**
	 * Strips every non-digit from the last message the server sent to this number, so "Your code:
	 * 4821" would give "4821". It relies on the code being the only digits in that message.
	 */
	private String codeSentTo(String number) {
		return server.lastMessageTo(number).replaceAll("\\D", "");
	}

	@Test
	public void signUpWithTheSmsCode() {
		final SignUpActivity signUp = enterNumber("GB", "07700 900123");
		waitFor(() -> shown(signUp) instanceof SignUpCodeFragment);

		typeCode(signUp, codeSentTo("+447700900123"));
		waitFor(() -> signUp.isFinishing());

		next(Main.class);
		String login = VippieApplication.getSettings().getUserName();
		assertEquals("447700900123", server.findAccount(login).number);
		assertEquals("447700900123", VippieApplication.getSettings().getRegistrationNumber());
		assertEquals(login, Authenticator.getAccount(signUp).name);
	}

	@Test
	public void backFromTheCodeScreenToCorrectTheNumber() {
		final SignUpActivity signUp = enterNumber("GB", "07700 900798");
		waitFor(() -> shown(signUp) instanceof SignUpCodeFragment);

		// Going back from the code step must return to the number form, whose field the test then
		// overwrites with the corrected number.
		signUp.onBackPressed();
		waitFor(() -> shown(signUp) instanceof SignUpByNumberFragment);
		((EditText) signUp.findViewById(R.id.phone_number)).setText("07700 900789");
		signUp.findViewById(R.id.button_continue).performClick();
		waitFor(() -> shown(signUp) instanceof SignUpCodeFragment);

		typeCode(signUp, codeSentTo("+447700900789"));
		waitFor(() -> signUp.isFinishing());
		assertEquals("447700900789", server.findAccount(VippieApplication.getSettings().getUserName()).number);
		// Only the corrected number may own an account; the first one, with its last two digits
		// swapped, must never have been registered.
		for (WebApiServer.Account account : server.accounts.values()) {
			assertNotEquals("447700900798", account.number);
		}
	}

	@Test
	public void codeByPhoneCall() {
		// A Polish number has no trunk 0 to drop, so "501 234 567" is expected at +48501234567.
		final SignUpActivity signUp = enterNumber("PL", "501 234 567");
		waitFor(() -> shown(signUp) instanceof SignUpCodeFragment);

		signUp.findViewById(R.id.request_a_call).performClick();
		waitFor(() -> signUp.getString(R.string.registration_callback_started).equals(ShadowToast.getTextOfLatestToast()));
		// Requesting a call leaves its own message to the number, starting with "Call", and
		// codeSentTo then takes the digits of that message as the code.
		assertTrue(server.lastMessageTo("+48501234567").startsWith("Call"));

		typeCode(signUp, codeSentTo("+48501234567"));
		waitFor(() -> signUp.isFinishing());
		assertEquals("48501234567", server.findAccount(VippieApplication.getSettings().getUserName()).number);
	}

	@Test
	public void wrongNumbersAndWrongCodeShowTheirMessages() {
		SignUpActivity signUp = enterNumber("GB", "");
		// The empty number is refused at once as a field error with no wait, while the short one
		// below is refused later by a toast.
		assertEquals(signUp.getString(R.string.registration_wrong_number_length),
				((TextView) signUp.findViewById(R.id.phone_number)).getError().toString());

		final SignUpActivity tooShort = enterNumber("GB", "12345");
		waitFor(() -> tooShort.getString(R.string.registration_wrong_number).equals(ShadowToast.getTextOfLatestToast()));

		final SignUpActivity wrongCode = enterNumber("GB", "7700900456");
		waitFor(() -> shown(wrongCode) instanceof SignUpCodeFragment);
		String code = codeSentTo("+447700900456");
		// Picks whichever of 1111 and 2222 differs from the real code, so the typed code is always
		// wrong and the user name must stay empty.
		typeCode(wrongCode, code.equals("1111") ? "2222" : "1111");
		waitFor(() -> wrongCode.getString(R.string.registration_wrong_authorisation_code).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.lastMessageTo("+447700900456"));
		assertEquals("", VippieApplication.getSettings().getUserName());
	}
}
