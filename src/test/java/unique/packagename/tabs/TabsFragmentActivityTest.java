/*
 * Exercises the tabs screen a registered user reaches, against the web API and SIP server
 * replacements of a RegisteredUser made in setUp and closed in tearDown. The version check through
 * the hello request is steered by mWeb's version fields or by a custom handler. It must be done
 * before dialogs are inspected, which the local launch helper waits for. Other tests enter through
 * intents: a deep link, a launcher referrer, text or a picture shared from another app, and a tel:
 * call. Each is checked by the activity it starts or by the state left on the server.
 */
package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.AttachmentApi;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsEditor;

/**
 * The main screen of a registered user (app version 3.0.0), against the web API and SIP server replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {

	private RegisteredUser mUser;
	/**
	 * Alias of mUser.web; accounts and version answers are set up through it.
	 */
	private WebApiServer mWeb;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mWeb = mUser.web;
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** the tabs as the app shows them after its start, the version check done */
	private TabsFragmentActivity launch() {
		TabsFragmentActivity tabs = (TabsFragmentActivity) AppFlow.launch();
		AppFlow.waitFor(() -> VippieApplication.wasHelloChecked());
		// Runs what the check's answer posted to the main looper, so any dialog it shows is
		// present when the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	@Test
	public void registeredUserLandsOnTheTabsWithTheDrawer() {
		// Registered with the SIP server once the version check passed.
		TabsFragmentActivity tabs = mUser.launch();

		// A normal start shows three tabs and no alert dialog.
		assertEquals(3, tabs.getTabsContainer().getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ViewGroup menu = (ViewGroup) tabs.findViewById(R.id.main_menu);
		Class<?>[] screens = {MyProfileActivity.class, AccountFragmentActivity.class, TellFriendActivity.class, SettingsActivity.class};
		String[] labels = {"My profile", "Account", "Tell friends", "Settings"};
		assertEquals(screens.length, menu.getChildCount());
		// Entries are checked in order: the label at index i must match, and a click on it must
		// start screens[i].
		for (int i = 0; i < screens.length; i++) {
			assertEquals(labels[i], ((TextView) menu.getChildAt(i).findViewById(R.id.main_menu_entry_label)).getText().toString());
			menu.getChildAt(i).findViewById(R.id.main_menu_entry).performClick();
			assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void versionCheckAsksForUpdates() {
		// Here 3.1 is above the app's 3.0.0, so the update is required. The dialog cannot be
		// cancelled, and its negative button finishes the tabs.
		mWeb.minimumVersion = "3.1";
		mWeb.releaseNotes = "Fixes";
		TabsFragmentActivity tabs = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update required", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());

		// The dialog record is reset and the hello check marked undone, so the second launch runs
		// the check again and its dialog becomes the latest.
		ShadowAlertDialog.reset();
		VippieApplication.setHelloCheck(false);
		// A minimum of 2.9.9 is below 3.0.0 while the current 3.0.1 is above it, so the update is
		// only offered.
		mWeb.minimumVersion = "2.9.9";
		mWeb.currentVersion = "3.0.1";
		launch();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** the version check answers only after the user left the tabs: no dialog comes up on the finished screen */
	@Test
	public void versionCheckAnsweredAfterTheUserLeft() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// The hello handler holds its reply until the latch is counted down, so the answer arrives
		// after the tabs were left.
		mWeb.handle("/hello.ashx", r -> {
			answer.await();
			return "{\"mv\":\"3.1\",\"cv\":\"0\",\"rn\":\"Fixes\"}";
		});
		TabsFragmentActivity tabs = (TabsFragmentActivity) AppFlow.launch();
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());

		answer.countDown();
		AppFlow.waitFor(() -> VippieApplication.wasHelloChecked());
		// The short sleep and the idle let whatever the late answer posts run on the main looper
		// before checking that no dialog came up.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deepLinkOpensTheCallsLogTab() {
		// Launched through Main, which must lead on to the tabs; two seconds of main-looper time
		// are run so that hand-off happens.
		Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://calls_history"))).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		TabsFragmentActivity tabs = AppFlow.next(TabsFragmentActivity.class);
		assertEquals(TabsFragmentActivity.Tabs.TAB_CALLSLOG.getValue(), tabs.mViewPager.getCurrentItem());
	}

	@Test
	public void referrerOfTheLaunchIsCredited() {
		WebApiServer.Account friend = mWeb.createAccount("44", "447700900555", "pal");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra(Intent.EXTRA_REFERRER_NAME, "referrer://" + friend.login);
		Robolectric.buildActivity(Main.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppFlow.next(TabsFragmentActivity.class);

		AppFlow.waitFor(() -> VippieApplication.getSettings().hasReferred());
		assertEquals(1, friend.referees.size());
	}

	@Test
	public void launchWithoutAReferrerCreditsNobody() {
		// the user chose a user id; the other account has none
		mUser.account.username = "anna.k";
		WebApiServer.Account other = mWeb.createAccount("1", "12025550143", "other");
		AppFlow.launch();

		// Waits until the app has done its referral step, then checks that the other account got
		// no referee.
		AppFlow.waitFor(() -> VippieApplication.getSettings().hasReferred());
		assertTrue(other.referees.isEmpty());
	}

	@Test
	public void sharedTextGoesToThePicker() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		// A plain-text share must go straight on to ShareMessagesActivity with the text kept as
		// EXTRA_TEXT.
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, send).setup().get();

		Intent picker = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ShareMessagesActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("look at this", picker.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A picture another app shares goes to the chat picked in the share picker: cropped, then uploaded for the buddy */
	@Test
	public void sharedPictureGoesToThePickedChat() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		ListView threads = mUser.messages(mUser.launch());
		// An incoming message from bob creates the one chat thread the share picker will offer.
		bob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain", "~[ID:p1]send me that photo");
		AppFlow.waitFor(() -> threads.getChildCount() == 1);
		File picture = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "shared.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// The shared picture is an 80 by 60 bitmap written as JPEG at quality 90 into the
			// external cache.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		Robolectric.buildActivity(TabsFragmentActivity.class, send).setup();
		ShareMessagesActivity picker = AppFlow.next(ShareMessagesActivity.class);
		ListView recent = ((MsgThreadsFragment) picker.getPages().get(0)).getListView();
		AppFlow.waitFor(() -> recent.getChildCount() == 1);
		// Picks the recent thread; the picker's first menu item then sends the share to it.
		recent.performItemClick(recent.getChildAt(0), 0, recent.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(picker).clickMenuItem(shadowOf(picker).getOptionsMenu().getItem(0).getItemId());

		MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
		AppFlow.cropAndSave(chat);
		// Each poll runs 100 ms of main-looper time, then looks at bob's next MESSAGE request for
		// a body containing "~[ATT ".
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && new String(got.getRawContent(), "UTF-8").contains("~[ATT ");
		});
		// The uploaded attachment must be complete and owned by the user's login.
		AttachmentApi.Attachment sent = mWeb.attachments.attachments.values().iterator().next();
		assertTrue(sent.complete && sent.owner.equals(mUser.account.login));
		bob.close();
	}

	@Test
	public void telLinkBecomesAnAppCall() {
		// With call-through off, the tel: link must open CallActivity with an external SIP URI.
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_CALL_THRU_ENABLE, false);
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+48 600 100 300"));
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, call).setup().get();

		Intent started = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		SipFormattedUri uri = started.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertTrue(uri.isExternal());
	}
}
