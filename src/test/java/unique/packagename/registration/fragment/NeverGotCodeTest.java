/*
 * Runs the single-screen registration against a local web API stub: a number is entered and
 * registered, the dialog is confirmed, and the test waits for the stub to text the code. It then
 * requests a callback twice. The first confirmation must show the callback-started toast; the
 * second leads to a feedback dialog whose e-mail reaches the stub with the number. ShadowDialog
 * only gives the latest dialog, so each new dialog is awaited by comparing it with the one shown
 * before. The stub is started before and stopped after each test.
 */
package unique.packagename.registration.fragment;

import static org.junit.Assert.assertEquals;
import static unique.packagename.AppFlow.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;

/** "Never got the code" in the retired single-screen registration, which nothing starts any more. */
@RunWith(RobolectricTestRunner.class)
public class NeverGotCodeTest {

	private WebApiServer server;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** waits for a new dialog and presses its positive button */
	private static AlertDialog confirm(final Dialog before) {
		// Identity with the previous dialog tells a new dialog from the one already showing;
		// passing null accepts any showing dialog, as at the first register confirmation.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Same depth-first walk over the view tree, but for the first EditText, so the feedback
	 * dialog's input is reached through its decor view without an id.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void callUsedUpThenNeverGotTheCodeFeedback() {
		final SingleActivityRegistration screen = Robolectric.buildActivity(SingleActivityRegistration.class).setup().get();
		((EditText) screen.findViewById(R.id.registration_phone_number_value)).setText("+447700900555");
		screen.findViewById(R.id.registration_register_button).performClick();
		confirm(null);
		// The register step is done once the stub records a message to this number.
		waitFor(() -> server.lastMessageTo("+447700900555") != null);

		// The dialog showing now is kept so confirm can wait for the one the callback button opens
		// after it.
		Dialog progress = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.registration_start_callback).performClick();
		final Dialog call = confirm(progress);
		waitFor(() -> screen.getString(R.string.registration_callback_started).equals(ShadowToast.getTextOfLatestToast()));

		screen.findViewById(R.id.registration_start_callback).performClick();
		// After the second callback request is confirmed, the next new dialog is the feedback
		// form.
		final Dialog again = confirm(call);
		waitFor(() -> ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(feedback.getWindow().getDecorView()).setText("me@mail.example");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> screen.getString(R.string.registration_we_will_get).equals(ShadowToast.getTextOfLatestToast()));
		// The first feedback entry holds the number without its leading plus under pn and the
		// e-mail under em.
		assertEquals("447700900555", server.feedback.get(0).get("pn"));
		assertEquals("me@mail.example", server.feedback.get(0).get("em"));
	}
}
