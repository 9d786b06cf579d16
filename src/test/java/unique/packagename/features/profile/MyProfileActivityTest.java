/*
 * Drives the profile screen of a registered user under Robolectric, opening it from the drawer in
 * setUp and checking each edit both in the views and in mUser, the stub server's record of the
 * account. Each test clicks a row, fills the dialog or screen it opens, then uses waitFor until
 * the asynchronous result shows, because the screen loads and uploads in the background. The find,
 * ok and error helpers reach into dialogs, and numberRow must run before changeNumber so the first
 * profile download has landed before the number is changed. tearDown closes the RegisteredUser
 * after every test.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.camera.CropImageActivity;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import javax.sip.header.FromHeader;
import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.util.StorageUtils;

/**
 * The profile screen of a registered user (drawer: My profile) and the screens it opens, against the web API
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

	/**
	 * Harness owning the stub web server and the account the app is registered with; closed in
	 * tearDown.
	 */
	private RegisteredUser mApp;
	private WebApiServer mWeb;
	/**
	 * The stub's copy of the user, so assertions on it show what the app actually uploaded.
	 */
	private WebApiServer.Account mUser;
	private MyProfileActivity mScreen;

	@Before
	public void setUp() throws Exception {
		mApp = new RegisteredUser();
		mWeb = mApp.web;
		mUser = mApp.account;
		// Seeds an email the screen must show first, so a later upload is visible as a change from
		// this value.
		mUser.email = "old@mail.example";
		// A second account owns the user id "taken", which the id dialog must then refuse as
		// already in use.
		mWeb.createAccount("48", "48600100300", "other").username = "taken";
		mScreen = mApp.fromDrawer("My profile", MyProfileActivity.class);
	}

	@After
	public void tearDown() {
		mApp.close();
	}

	/**
	 * Depth-first, pre-order search that checks the root itself first and returns the first match,
	 * or null when nothing in the tree matches; leaf views skip the loop because the instanceof
	 * test fails at once.
	 */
	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Picks the button whose text is exactly "OK" from the whole dialog window; if no such button
	 * exists this returns null and the caller's click throws.
	 */
	private static Button ok(Dialog dialog) {
		return (Button) find(dialog.getWindow().getDecorView(),
				v -> v instanceof Button && "OK".equals(((Button) v).getText().toString()));
	}

	/**
	 * The error shown under the dialog's value field, or null while the input is accepted.
	 */
	private static CharSequence error(Dialog dialog) {
		return ((TextInputLayout) dialog.findViewById(R.id.value_til)).getError();
	}

	@Test
	public void editsEmailAndUserIdAndUploadsThemOnClose() {
		final Activity screen = mScreen;
		final TextView email = (TextView) screen.findViewById(R.id.profile_email_val);
		// The email only shows once the profile has loaded, so clicking earlier would edit an
		// empty value.
		waitFor(() -> "old@mail.example".equals(email.getText().toString()));

		email.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button ok = ok(dialog);
		((EditText) dialog.findViewById(R.id.value_et)).setText("new@mail");
		// Validation runs as the text changes, so the error and the disabled OK are checked right
		// away without waiting.
		assertEquals(screen.getString(R.string.my_profile_set_email_error), error(dialog));
		assertFalse(ok.isEnabled());
		((EditText) dialog.findViewById(R.id.value_et)).setText("new@mail.example");
		ok.performClick();
		// The row updates at once, but the server only gets the email when the screen closes, as
		// the last step checks.
		assertEquals("new@mail.example", email.getText().toString());

		final TextView userId = (TextView) screen.findViewById(R.id.profile_vippie_id_val);
		userId.performClick();
		final Dialog idDialog = ShadowDialog.getLatestDialog();
		ok = ok(idDialog);
		((EditText) idDialog.findViewById(R.id.value_et)).setText("taken");
		ok.performClick();
		// The in-use check needs a server round trip, so the error appears asynchronously after
		// OK.
		waitFor(() -> error(idDialog) != null);
		assertEquals(screen.getString(R.string.set_username_already_in_use_please_choose_another), error(idDialog).toString());
		((EditText) idDialog.findViewById(R.id.value_et)).setText("alice");
		ok.performClick();
		waitFor(() -> "alice".equals(userId.getText().toString()));
		// Unlike the email, the user id reaches the server as soon as the dialog accepts it.
		assertEquals("alice", mUser.username);

		AppFlow.back(screen);
		waitFor(() -> "new@mail.example".equals(mUser.email));
	}

	/** the number row once the screen has its profile from the server (a later download would bring the old number back) */
	private TextView numberRow() {
		final TextView phone = (TextView) mScreen.findViewById(R.id.profile_your_number_val);
		// Both must hold: the loaded number showing and the password row already clickable.
		waitFor(() -> "+48600100200".equals(phone.getText().toString()) && mScreen.findViewById(R.id.profile_password_val).hasOnClickListeners());
		return phone;
	}

	/** the user taps the number, picks the country, types the new number and then the code of the SMS sent to it */
	private void changeNumber(TextView phone, String iso, String national, String international) {
		Activity screen = mScreen;
		phone.performClick();
		// Runs the work the click posted so the number-change views exist before they are looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner countries = (Spinner) screen.findViewById(R.id.registration_country_spiner);
		countries.setSelection(((CountryAdapter) countries.getAdapter()).findCountryPosByIso(iso));
		((EditText) screen.findViewById(R.id.registration_phone_number_value)).setText(national);
		screen.findViewById(R.id.registration_register_button).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stub records every SMS by international number; waiting here ensures the code was
		// sent before it is typed.
		waitFor(() -> mWeb.lastMessageTo(international) != null);

		((EditText) screen.findViewById(R.id.verification_code_value)).setText(mWeb.lastMessageTo(international).replaceAll("\\D", ""));
		screen.findViewById(R.id.registration_send_code_button).performClick();
		// The change is complete once the profile row shows the new number in international form.
		waitFor(() -> international.equals(phone.getText().toString()));
	}

	@Test
	public void changesThePhoneNumberWithTheSmsCode() {
		changeNumber(numberRow(), "PL", "501234567", "+48501234567");

		// The stub and the settings keep the number without its plus: "+48501234567" becomes
		// "48501234567".
		assertEquals("48501234567", mUser.number);
		assertEquals("48501234567", VippieApplication.getSettings().getRegistrationNumber());
	}

	/** every code the server sends is one the app takes: five changes in a row, as many codes as a device may ask for */
	@Test
	public void eachSmsCodeSentIsTaken() {
		TextView phone = numberRow();
		for (int i = 1; i <= 5; i++) {
			// For i = 1 the national "7700 900 771" must end as "+447700900771"; the fifth pass
			// leaves "+447700900775", which the assertion expects without the plus.
			changeNumber(phone, "GB", "7700 900 77" + i, "+44770090077" + i);
		}
		assertEquals("447700900775", mUser.number);
	}

	@Test
	public void setsAndChangesThePassword() {
		Activity screen = mScreen;
		final TextView password = (TextView) screen.findViewById(R.id.profile_password_val);
		// The row becomes clickable only later, so clicking earlier would do nothing.
		waitFor(() -> password.hasOnClickListeners());
		password.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("abc");
		((EditText) dialog.findViewById(R.id.confirm_password)).setText("abc");
		ok(dialog).performClick();
		// The three-letter password is refused and the dialog stays open for another try.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.password)).setText("Secret123");
		((EditText) dialog.findViewById(R.id.confirm_password)).setText("Secret123");
		ok(dialog).performClick();
		// Success shows only as a toast once the server has answered.
		waitFor(() -> screen.getString(R.string.password_set_success).equals(ShadowToast.getTextOfLatestToast()));

		password.performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.old_password)).setText("Wrong1234");
		((EditText) dialog.findViewById(R.id.password)).setText("Newer1234");
		((EditText) dialog.findViewById(R.id.confirm_password)).setText("Newer1234");
		ok(dialog).performClick();
		waitFor(() -> screen.getString(R.string.password_wrong_old_pass).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadsAPictureFromTheGalleryAsTheAvatar() throws Exception {
		// Writes a 40 by 40 JPEG into the cache folder as the gallery picture to pick.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		OutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MyProfileActivity screen = mScreen;
		screen.findViewById(R.id.avatar_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment chooser = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("photoChange");
		// Position 1 of the chooser's list is the entry that starts the gallery pick.
		shadowOf((ListView) chooser.getView().findViewById(android.R.id.list)).performItemClick(1);

		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// Feeds back the pick result, which makes the screen start the crop step next.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// the crop screen's part: it writes the square picture to the output it was given
		Uri output = crop.intent.getParcelableExtra("output");
		// renameTo moves the file, so the output path is the only copy afterwards.
		new File(picture.getPath()).renameTo(new File(output.getPath()));
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));

		// A positive avatar timestamp marks that the upload finished.
		waitFor(() -> MyProfileProvider.getProfile().getAvatarTimestamp() > 0);
		// others now get it from the server
		AvatarManager.getInstance().getAvatar(mUser.login);
		// The avatar fetched back from the server lands in the avatars folder as the login plus
		// ".jpg".
		assertTrue(new File(StorageUtils.getFolder("avatars/") + mUser.login + ".jpg").length() > 0);
	}

	@Test
	public void detailsAreSentWhenTheDetailsScreenCloses() {
		mScreen.findViewById(R.id.profile_details_section).performClick();
		// AppFlow.next gives the activity the click started.
		DetailsActivity details = AppFlow.next(DetailsActivity.class);

		((EditText) details.findViewById(R.id.profile_first_name_val)).setText("Alice");
		((EditText) details.findViewById(R.id.profile_city_val)).setText("Krakow");
		Spinner countries = (Spinner) details.findViewById(R.id.details_country_spiner);
		countries.setSelection(((CountryAdapter) countries.getAdapter()).findCountryPosByIso("PL"));
		// Leaving the details screen is what sends the fields, so the wait is on the stub's stored
		// city.
		AppFlow.back(details);
		waitFor(() -> "Krakow".equals(mUser.details.get("ci")));

		assertEquals("Alice", mUser.details.get("fn"));
		// The country goes to the server as its ISO code, not its display name.
		assertEquals("PL", mUser.details.get("co"));
	}

	/** details: a birthday picked and set shows, and the picker's Delete clears it */
	@Test
	public void birthdayPickedThenDeleted() {
		mScreen.findViewById(R.id.profile_details_section).performClick();
		DetailsActivity details = AppFlow.next(DetailsActivity.class);
		TextView birthday = (TextView) details.findViewById(R.id.profile_birthday_val);

		birthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so this picks 17 May 1990.
		picker.getDatePicker().updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's callback update the row before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(birthday.getText().toString().isEmpty());

		birthday.performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", birthday.getText().toString());
	}

	@Test
	public void chosenNumberBecomesTheCallerId() {
		mScreen.findViewById(R.id.dids_details_section).performClick();
		UserDidNumberActivity numbers = AppFlow.next(UserDidNumberActivity.class);

		// The list is the activity's only content view, hence child 0 of the content frame.
		ListView list = (ListView) ((ViewGroup) numbers.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);

		// Position 0 holds the account number, which becomes the display name setting.
		assertEquals(mUser.number, VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
		// Picking a number also closes the numbers screen.
		assertTrue(numbers.isFinishing());
	}

	/** The user id picked as caller ID shows, from the app's next registration on, in the From of what the app
	 * sends: the receipt of Bob's message */
	@Test
	public void chosenUserIdIsShownToOthers() throws Exception {
		// A second SIP user agent that messages the app and receives its receipts.
		SipUserAgent bob = mApp.buddy("48600100500", "bobs");
		final TextView userId = (TextView) mScreen.findViewById(R.id.profile_vippie_id_val);
		userId.performClick();
		Dialog idDialog = ShadowDialog.getLatestDialog();
		((EditText) idDialog.findViewById(R.id.value_et)).setText("alicew");
		ok(idDialog).performClick();
		waitFor(() -> "alicew".equals(userId.getText().toString()));
		// the screen keeps its edits until it closes: the numbers of the screen opened again offer the new user id
		AppFlow.back(mScreen);
		mApp.fromDrawer("My profile", MyProfileActivity.class).findViewById(R.id.dids_details_section).performClick();
		ListView list = (ListView) ((ViewGroup) AppFlow.next(UserDidNumberActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		// Position 1 offers the user id saved moments ago, after the number at position 0.
		assertEquals("alicew", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);

		// Switching network makes the app register again, from which point the new caller ID
		// applies.
		RegisteredUser.switchNetwork(ConnectivityManager.TYPE_WIFI);

		// Bob writes until the app, registered again, answers with its receipt
		String alice = "sip:" + mUser.login + "@" + mApp.sip.getDomain();
		// A one-element array lets the lambda count sends; each message gets a new id so each
		// needs its own receipt.
		int[] sent = new int[1];
		waitFor(() -> {
			bob.sendMessage(alice, "text/plain", "~[ID:cid" + ++sent[0] + "]hi");
			// Gives the app half a second of main-thread time before waiting up to 500 for a
			// MESSAGE back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Request receipt = bob.awaitRequest(Request.MESSAGE, 500);
			// Receipts sent before the new registration lack the new display name, so the loop
			// keeps sending until one carries "alicew".
			return receipt != null && "alicew".equals(((FromHeader) receipt.getHeader(FromHeader.NAME)).getAddress().getDisplayName());
		});
		bob.close();
	}
}
