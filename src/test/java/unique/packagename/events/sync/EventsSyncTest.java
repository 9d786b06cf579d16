package unique.packagename.events.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.cloud.CloudMessagingService;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The message history follows the user across devices: what the web API's history holds comes down on a push or
 * with the Messages tab's refresh, and what this device changes goes up with the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncTest {

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** a request of alice's other device to the web API */
	private String call(String method, String path, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(mUser.web.url() + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", "Basic "
				+ Base64.encodeToString((mUser.account.login + ":secret").getBytes(), Base64.NO_WRAP));
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.hasNext() ? in.next() : "";
		}
	}

	@Test
	public void historyComesDownAndChangesGoUp() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		WebApiServer.Account bob = mUser.web.createAccount("48", "600100300", "bobs");
		// bob wrote to alice while this device was off
		mUser.web.history.message(bob.login, mUser.account.login, "~[ID:h1]while you were away");
		ListView threads = mUser.messages(tabs);

		// the push that tells of it (the host starts the app's push service with its data)
		RuntimeEnvironment.getApplication().startService(new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), CloudMessagingService.class).putExtra("key", "msg"));
		AppFlow.waitFor(() -> {
			mUser.startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return threads.getChildCount() == 1;
		});
		assertEquals("while you were away", ((TextView) threads.getChildAt(0).findViewById(R.id.body)).getText().toString());

		// archived on the other device
		call("POST", "/v2/history/events/flags", "{\"a\":{\"thl\":[\"" + bob.login + "\"]}}");
		mUser.syncHistory(tabs);
		AppFlow.waitFor(() -> threads.getChildCount() == 0);

		// deleted here, from the archived chats
		shadowOf(tabs).clickMenuItem(R.id.action_show_archived);
		ArchivedEventsActivity archived = AppFlow.next(ArchivedEventsActivity.class);
		ListView list = (ListView) archived.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> list.getChildCount() == 1);
		AppFlow.longPress(list, 0);
		AppFlow.pickAction(archived, R.string.delete_chat);
		AppFlow.waitFor(() -> list.getChildCount() == 0);
		archived.finish();
		mUser.syncHistory(tabs);
		AppFlow.waitFor(() -> call("POST", "/ch.ashx", "cm=getList").contains("\"fd\":1"));
	}

	/** what alice sent to carol from her other device comes down as sent, carol's answer as received, with their ids */
	@Test
	public void ownMessageFromAnotherDeviceComesDownAsSent() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		WebApiServer.Account carol = mUser.web.createAccount("48", "600100500", "carols");
		mUser.web.history.message(mUser.account.login, carol.login, "~[ID:o7]sent from my laptop");
		mUser.web.history.message(carol.login, mUser.account.login, "~[ID:i8]got it");
		ListView threads = mUser.messages(tabs);
		mUser.syncHistory(tabs);
		AppFlow.waitFor(() -> threads.getChildCount() == 1 && direction("i8") != null);

		assertEquals("0 sent from my laptop", direction("o7"));
		assertEquals("1 got it", direction("i8"));
	}

	/** bob's chat, deleted before the history had its message, goes; carol's unsynced message stays through the refresh */
	@Test
	public void deletedUnsyncedChatLeavesTheOthers() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobs");
		SipUserAgent carol = mUser.buddy("48600100400", "carols");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.addPhoneBookContact("Carol", "+48 600 100 400");
		mUser.syncContacts();
		TabsFragmentActivity tabs = mUser.launch();
		write(tabs, "Bob", bob);
		String hi = write(tabs, "Carol", carol);
		ListView threads = mUser.messages(tabs);
		AppFlow.waitFor(() -> threads.getChildCount() == 2);
		assertEquals("hi Bob", ((TextView) threads.getChildAt(1).findViewById(R.id.body)).getText().toString());
		AppFlow.longPress(threads, 1);
		AppFlow.pickAction(tabs, R.string.delete_chat);
		AppFlow.waitFor(() -> threads.getChildCount() == 1);

		// carol's answer is in the history: the refresh is over once it came down
		String login = carol.getAddress().replaceAll("sip:([^@]+)@.*", "$1");
		mUser.web.history.message(login, mUser.account.login, "~[ID:c2]hello alice");
		mUser.syncHistory(tabs);
		AppFlow.waitFor(() -> direction("c2") != null);
		assertEquals("0 hi Carol", direction(hi));
		bob.close();
		carol.close();
	}

	/** in the chat of that phone book name, "hi <name>" sent; its id, as the buddy got it */
	private static String write(TabsFragmentActivity tabs, String name, SipUserAgent buddy) throws Exception {
		MessagesFragmentActivity chat = RegisteredUser.openChat(tabs, R.id.messages_new_free_msg, name);
		((EditText) chat.findViewById(R.id.edt_message_content)).setText("hi " + name);
		chat.findViewById(R.id.btn_message_send).performClick();
		Request[] got = new Request[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (got[0] = buddy.awaitRequest(Request.MESSAGE, 0)) != null;
		});
		AppFlow.back(chat);
		return new String(got[0].getRawContent(), StandardCharsets.UTF_8).replaceAll("~\\[ID:(\\w+)\\].*", "$1");
	}

	/** the direction and text of the stored message of that id, or null */
	private static String direction(String id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				new String[] { "direction", "data1" }, "conf_id=?", new String[] { id }, null)) {
			return c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) : null;
		}
	}
}
