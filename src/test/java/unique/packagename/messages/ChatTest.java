package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import javax.sip.message.Request;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** A registered user (alice) chats 1:1 with another app user (bob) on the loopback SIP server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the chat's messages fit on its screen
public class ChatTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;
	private String mAlice;
	private TabsFragmentActivity mTabs;
	/** the body of the last request awaitBody took */
	private String mLastBody;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mBob = mUser.buddy("600100300", "bobs");
		mAlice = "sip:" + mUser.account.login + "@" + mUser.sip.getDomain();
		// the web API's history learns of the messages the SIP server carries
		mUser.sip.setMessageLog(mUser.web.history::message);
	}

	@After
	public void tearDown() {
		mBob.close();
		mUser.close();
	}

	/** bob writes first (delivered, and read once his chat opens), and alice opens his chat from the Messages tab */
	private MessagesFragmentActivity bobsChat() throws Exception {
		mTabs = mUser.launch();
		ListView threads = mUser.messages(mTabs);
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r1]hi alice");
		waitShows(threads, "hi alice");
		awaitBody(Request.MESSAGE, "~\\[CONF:r1\\]");
		// the delivery receipt is done (the store says so) before alice reads it
		waitUntil(() -> stored("conf_id='r1' AND state=1 AND dirty=0"));
		threads.performItemClick(threads.getChildAt(0), 0, threads.getAdapter().getItemId(0));
		MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
		waitShows(chat.getWindow().getDecorView(), "hi alice");
		// opening the chat tells bob it was read
		awaitBody(Request.MESSAGE, "~\\[READ:r1\\]");
		return chat;
	}

	@Test
	public void textsBothWaysWithReceiptsAndTyping() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		View root = chat.getWindow().getDecorView();

		EditText text = (EditText) chat.findViewById(R.id.edt_message_content);
		View send = chat.findViewById(R.id.btn_message_send);
		assertFalse(send.isEnabled());
		text.setText("hello bob");
		assertTrue(send.isEnabled());
		awaitBody(Request.INFO, "<typing_state>start</typing_state>");
		send.performClick();
		String id = awaitBody(Request.MESSAGE, "~\\[ID:(\\w+)\\]hello bob");
		waitShows(root, "hello bob");
		assertFalse(send.isEnabled());
		waitState(root, "hello bob", R.drawable.state_sent);
		mBob.sendMessage(mAlice, "text/plain", "~[CONF:" + id + "]");
		waitState(root, "hello bob", R.drawable.state_delivered);
		mBob.sendMessage(mAlice, "text/plain", "~[READ:" + id + "]");
		waitState(root, "hello bob", R.drawable.state_read);

		mBob.displayName = "Bob";
		mBob.sendInfo(mAlice, "info/typing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>");
		waitUntil(() -> typing(root));
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r2]fine, thanks");
		waitShows(root, "fine, thanks");
	}

	/** A long-press on a message brings up its actions */
	@Test
	public void longPressActions() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		View root = chat.getWindow().getDecorView();
		act(chat, "hi alice", R.string.menu_copy_to_clipboard);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi alice", clipboard.getText().toString());

		act(chat, "hi alice", R.string.button_start_gc); // star
		waitUntil(() -> row(root, "hi alice").findViewById(R.id.star).isShown());

		// bob is offline: the text fails, and goes to him once resent
		mBob.register(0);
		((EditText) chat.findViewById(R.id.edt_message_content)).setText("still there?");
		chat.findViewById(R.id.btn_message_send).performClick();
		waitState(root, "still there?", R.drawable.state_failed);
		mBob.register(3600);
		act(chat, "still there?", R.string.menu_resend);
		awaitBody(Request.MESSAGE, "still there\\?");
		waitState(root, "still there?", R.drawable.state_sent);
		act(chat, "still there?", R.string.menu_delete);
		waitUntil(() -> row(root, "still there?") == null);

		act(chat, "hi alice", R.string.menu_resend); // reply: the message is quoted above the text box
		assertTrue(chat.findViewById(R.id.replay_component).isShown());
		String yes = sent(chat, "yes");
		assertEquals("~[ID:" + yes + "]{\"replay\":{\"id\":\"r1\"}}yes", mLastBody);
		assertFalse(chat.findViewById(R.id.replay_component).isShown());
		waitUntil(() -> row(root, "yes") != null && row(row(root, "yes"), "hi alice") != null);
		// bob's answer quotes alice's
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r3]{\"replay\":{\"id\":\"" + yes + "\"}}sure");
		waitUntil(() -> row(root, "sure") != null && row(row(root, "sure"), "yes") != null);
	}

	/** Reply on a picture bob sent: no quote shows for it, and the chat goes on */
	@Test
	public void replyToAPicture() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r6]~[ATT RID:'p6' type:'0' ext:'jpg' or:'0' caption:'the view']");
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		waitUntil(() -> list.getCount() == 3); // today's date row, his text and his picture

		AppFlow.longPress(list, 2);
		AppFlow.pickAction(chat, R.string.menu_resend); // reply
		assertFalse(chat.findViewById(R.id.replay_component).isShown());
		((EditText) chat.findViewById(R.id.edt_message_content)).setText("nice");
		chat.findViewById(R.id.btn_message_send).performClick();
		waitShows(chat.getWindow().getDecorView(), "nice");
	}

	/** a location of bob's whose payload cannot be read shows as a row without a map, and the chat goes on */
	@Test
	public void locationThatCannotBeRead() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r8]~[LOC J:'a']");
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r9]still there?");
		waitShows(chat.getWindow().getDecorView(), "still there?");
		assertEquals(4, ((ListView) chat.findViewById(android.R.id.list)).getCount()); // the date, his texts and the location
	}

	/** a text of bob's with a link that holds a mail address shows as he wrote it */
	@Test
	public void linkWithAMailAddressInIt() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r7]see http://example.com/?to=bob@mail.com");
		waitShows(chat.getWindow().getDecorView(), "see http://example.com/?to=bob@mail.com");
	}

	/** A message forwarded from bob's chat to carol's */
	@Test
	public void forwardToAnotherChat() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		SipUserAgent carol = carolWrites("c1", "carol here");

		act(chat, "hi alice", R.string.menu_forward);
		assertTrue(forwardTo("carol here").isFinishing());
		assertEquals("hi alice", awaitBody(carol, Request.MESSAGE, "~\\[ID:\\w+\\](.*)"));
		carol.close();
	}

	/** A picture bob sent (he uploaded it, alice may fetch it) forwarded from his chat to carol's */
	@Test
	public void forwardAReceivedPicture() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		SipUserAgent carol = carolWrites("c2", "carol again");
		// bob's phone uploads the picture's thumbnail for alice, then tells her of it
		WebApiServer.Account bob = mUser.web.accounts.values().stream().filter(a -> "600100300".equals(a.number)).findFirst().get();
		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, thumb);
		HttpPost upload = new HttpPost(mUser.web.url() + "/attachment-chunk");
		upload.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((bob.login + ":bobs").getBytes()));
		upload.setEntity(MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addTextBody("r", mUser.account.login)
				.addPart("thumbnail", new ByteArrayBody(thumb.toByteArray(), "thumb.jpg")).build());
		String id = EntityUtils.toString(new DefaultHttpClient().execute(upload).getEntity());
		mBob.sendMessage(mAlice, "text/plain", "~[ID:r5]~[ATT RID:'" + id + "' type:'0' ext:'jpg' or:'0' caption:'the view']");
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		awaitBody(Request.MESSAGE, "~\\[(CONF|READ):r5\\]"); // its thumbnail came down
		waitUntil(() -> list.getCount() == 3); // today's date row and the two

		AppFlow.longPress(list, 2);
		AppFlow.pickAction(chat, R.string.menu_forward);
		forwardTo("carol again");
		assertEquals(id, awaitBody(carol, Request.MESSAGE, "~\\[ATT RID:'(\\w+)'"));
		assertTrue(mUser.web.attachments.attachments.get(id).receivers.contains(mUser.web.accounts.values().stream()
				.filter(a -> "600100400".equals(a.number)).findFirst().get().login));
		carol.close();
	}

	/** A starred message is listed under the settings' starred messages, and opens its chat */
	@Test
	public void starredMessages() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		act(chat, "hi alice", R.string.button_start_gc); // star
		AppFlow.back(chat);
		ViewGroup menu = (ViewGroup) mTabs.findViewById(R.id.main_menu);
		menu.getChildAt(3).findViewById(R.id.main_menu_entry).performClick(); // Settings
		SettingsActivity settings = AppFlow.next(SettingsActivity.class);
		ListView headers = settings.getListView();
		for (int at = 0; at < headers.getCount(); at++) {
			if (settings.getString(R.string.settings_messages_starred).equals(
					((PreferenceActivity.Header) headers.getItemAtPosition(at)).getTitle(settings.getResources()))) {
				headers.performItemClick(headers.getAdapter().getView(at, null, headers), at, headers.getItemIdAtPosition(at));
			}
		}
		StarredMessagesActivity starred = AppFlow.next(StarredMessagesActivity.class);
		ListView list = (ListView) starred.findViewById(android.R.id.list);
		waitShows(list, "hi alice");
		View row = row(list, "hi alice");
		list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
		waitShows(AppFlow.next(MessagesFragmentActivity.class).getWindow().getDecorView(), "hi alice");
	}

	/** A sent message's info: when it was delivered and read, as the server tells */
	@Test
	public void messageInfo() throws Exception {
		MessagesFragmentActivity chat = bobsChat();
		String id = sent(chat, "hello bob");
		mBob.sendMessage(mAlice, "text/plain", "~[CONF:" + id + "]");
		mBob.sendMessage(mAlice, "text/plain", "~[READ:" + id + "]");
		waitState(chat.getWindow().getDecorView(), "hello bob", R.drawable.state_read);

		act(chat, "hello bob", R.string.messages_menu_info_label);
		EventDetailsActivity info = AppFlow.next(EventDetailsActivity.class);
		TextView delivered = (TextView) info.findViewById(R.id.messages_info_delivered_date);
		TextView read = (TextView) info.findViewById(R.id.messages_info_read_date);
		waitUntil(() -> delivered.getText().length() > 0 && read.getText().length() > 0);
	}

	/** carol, another app user, writes to alice: her chat is among alice's recent ones */
	private SipUserAgent carolWrites(String id, String text) throws Exception {
		SipUserAgent carol = mUser.buddy("600100400", "carols");
		carol.sendMessage(mAlice, "text/plain", "~[ID:" + id + "]" + text);
		awaitBody(carol, Request.MESSAGE, "~\\[CONF:" + id + "\\]");
		return carol;
	}

	/** on the forward screen: the recent chat showing that text picked, then forward */
	private static ForwardMessagesActivity forwardTo(String text) {
		ForwardMessagesActivity forward = AppFlow.next(ForwardMessagesActivity.class);
		ListView recent = ((MsgThreadsFragment) forward.getPages().get(0)).getListView();
		waitShows(recent, text);
		int position = recent.getPositionForView(row(recent, text));
		recent.performItemClick(row(recent, text), position, recent.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(forward).clickMenuItem(shadowOf(forward).getOptionsMenu().getItem(0).getItemId());
		return forward;
	}

	/** long-press on the row of the text, then the action of that title on the bar; the bar is closed */
	private static void act(MessagesFragmentActivity chat, String text, int action) {
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		AppFlow.longPress(list, list.getPositionForView(row(list, text)));
		AppFlow.pickAction(chat, action);
		View done = chat.findViewById(R.id.action_mode_close_button);
		if (done != null && done.isShown()) {
			done.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** types and sends the text; its id as bob gets it (mLastBody: the whole body) */
	private String sent(MessagesFragmentActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.edt_message_content)).setText(text);
		chat.findViewById(R.id.btn_message_send).performClick();
		return awaitBody(Request.MESSAGE, "~\\[ID:(\\w+)\\]");
	}

	/** the first group of the pattern in the body of the request of that method bob gets next */
	private String awaitBody(String method, String pattern) throws Exception {
		return awaitBody(mBob, method, pattern);
	}

	private String awaitBody(SipUserAgent agent, String method, String pattern) throws Exception {
		Request[] request = new Request[1];
		waitUntil(() -> (request[0] = agent.awaitRequest(method, 0)) != null);
		String body = mLastBody = new String(request[0].getRawContent(), "UTF-8");
		Matcher matcher = Pattern.compile(pattern).matcher(body);
		assertTrue(body, matcher.find());
		return matcher.groupCount() > 0 ? matcher.group(1) : null;
	}

	private static boolean stored(String selection) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.Message.CONTENT_URI,
				null, selection, null, null)) {
			return c.getCount() > 0;
		}
	}

	/** the state icon beside an outgoing text */
	private static void waitState(View root, String text, int icon) {
		waitUntil(() -> row(root, text) != null && Integer.valueOf(icon).equals(row(root, text).findViewById(R.id.state).getTag()));
	}

	static void waitShows(View root, String text) {
		waitUntil(() -> row(root, text) != null);
	}

	/** the app's services work on delays of the (paused) clock: it moves on while waiting */
	static void waitUntil(Callable<Boolean> condition) {
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/** the list row (or else the view) showing the text (the bubbles pad it with no-break spaces) */
	static View row(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().replace('\u00a0', ' ').trim().equals(text)) {
			return view.isShown() ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = row(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return view instanceof ListView ? ((ViewGroup) view).getChildAt(i) : found;
				}
			}
		}
		return null;
	}

	private static boolean typing(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof AnimationDrawable) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (typing(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
