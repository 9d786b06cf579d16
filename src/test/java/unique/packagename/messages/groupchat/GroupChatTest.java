/*
 * Runs group chat flows for the registered user against the web API stub's group chat server,
 * which is connected to the SIP stub in setup. Bob and carol are buddies with agents; dave has
 * only an account. All three are in the phone book, so the member picker lists three contacts.
 * Helpers drive the create screen, search view trees for text, read each agent's next MESSAGE, and
 * act as bob's app over HTTP and through server posts. The tests cover creation, messaging with
 * receipts, info edits and membership, photos in both directions, conference calls and
 * invitations.
 */
package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.GroupChatApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;

/**
 * Group chats of the registered user (alice) with bob and carol, app users of her phone book whose
 * phones are SIP user agents; the group chat server is the web API replacement's.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;
	private SipUserAgent mCarol;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mUser.web.groupChats.connect(mUser.sip);
		mBob = mUser.buddy("48600100300", "bobs");
		mCarol = mUser.buddy("48600100400", "carols");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.addPhoneBookContact("Carol", "+48 600 100 400");
		// Dave gets an account but no SIP agent, so he is listed as a contact yet receives nothing
		// over SIP here.
		mUser.web.createAccount("48", "48600100500", "daves");
		mUser.addPhoneBookContact("Dave", "+48 600 100 500");
		mUser.syncContacts();
	}

	@After
	public void tearDown() {
		mBob.close();
		mCarol.close();
		mUser.close();
	}

	private static String login(SipUserAgent agent) {
		// Keeps only the user part of the address: "sip:name@domain" gives "name".
		return agent.getAddress().replaceAll("sip:([^@]+)@.*", "$1");
	}

	/** as AppFlow.waitFor, the clock going on meanwhile (the events service sends after a pause) */
	private static void waitFor(Callable<Boolean> condition) {
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/** Messages tab, the new chat button, "group": the contacts to choose from; the first ones are chosen */
	private GroupChatCreateActivity chooseMembers(TabsFragmentActivity tabs, int count) {
		// Selects the Messages tab by its index in the tab container.
		tabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_MESSAGES.getValue()).performClick();
		AppFlow.waitFor(() -> tabs.findViewById(R.id.messages_new_fab) != null);
		tabs.findViewById(R.id.messages_new_fab).performClick();
		tabs.findViewById(R.id.messages_new_gc).performClick();
		GroupChatCreateActivity create = AppFlow.next(GroupChatCreateActivity.class);
		ListView contacts = (ListView) create.findViewById(android.R.id.list);
		// Waits until the adapter lists all three contacts; the first count rows are then chosen
		// in list order.
		AppFlow.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3);
		for (int i = 0; i < count; i++) {
			shadowOf(contacts).performItemClick(i);
		}
		// The invite container confirms the choice and leads on to the subject field and the
		// create button.
		create.findViewById(R.id.contacts_invite_container).performClick();
		AppFlow.waitFor(() -> create.findViewById(R.id.gc_action_btn_create_group) != null);
		return create;
	}

	private static void create(GroupChatCreateActivity create, String subject) {
		((EditText) create.findViewById(R.id.gc_info_subject)).setText(subject);
		create.findViewById(R.id.gc_action_btn_create_group).performClick();
	}

	private static boolean shows(View view, String text) {
		// A TextView matches when its text starts with the given text; otherwise the search
		// recurses depth-first through ViewGroup children.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return true;
		}
		// Because the instanceof test is in the loop condition, plain views end the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** a row of the chat's list shows the text (at the start of a line) */
	private static boolean listShows(GroupChatActivity chat, String text) {
		ListView list = chat.getFragment().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Binds each adapter position into a new view, so rows that are not on screen are
			// searched too.
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/** the member's row of the group info's list (as it shows when scrolled to), null when none */
	@SuppressWarnings("unchecked")
	private static View memberRow(GroupChatInfoActivity info, String name) {
		RecyclerView members = (RecyclerView) info.findViewById(R.id.gc_info_members);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = members.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Creates and binds a holder for each position instead of reading attached children,
			// so members off screen are found; the returned view is not attached to the
			// RecyclerView.
			RecyclerView.ViewHolder row = adapter.createViewHolder(members, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			if (shows(row.itemView, name)) {
				return row.itemView;
			}
		}
		return null;
	}

	/** a group with bob and carol, created as in createGroup: its chat screen */
	private GroupChatActivity newGroup(TabsFragmentActivity tabs) {
		// Chooses the first two contacts, which the helper's javadoc names as bob and carol.
		GroupChatCreateActivity create = chooseMembers(tabs, 2);
		create(create, "Trip");
		// Creation finishes the create screen; the chat screen that follows is ready once its name
		// equals the subject.
		waitFor(() -> create.isFinishing());
		GroupChatActivity chat = AppFlow.next(GroupChatActivity.class);
		waitFor(() -> "Trip".equals(chat.getName()));
		return chat;
	}

	@Test
	public void createGroup() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();

		// No member chosen: the server refuses the group, the list of chats tells so.
		GroupChatCreateActivity alone = chooseMembers(tabs, 0);
		create(alone, "Solo");
		waitFor(() -> alone.isFinishing());
		// When the server refuses the group, no chat screen is started.
		assertNull(shadowOf(tabs).getNextStartedActivity());
		// The error text is searched for across the whole decor view of the tabs screen.
		waitFor(() -> shows(tabs.getWindow().getDecorView(), tabs.getString(R.string.gc_notification_group_create_err)));

		// No subject: asked for one.
		GroupChatCreateActivity create = chooseMembers(tabs, 2);
		// An empty subject stops before the server: a toast asks for one and no group is stored.
		create(create, "");
		assertEquals(create.getString(R.string.gc_subject_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(mUser.web.groupChats.groups.isEmpty());

		// The same create screen is reused, now with a subject.
		create(create, "Trip");
		waitFor(() -> create.isFinishing());
		GroupChatActivity chat = AppFlow.next(GroupChatActivity.class);
		waitFor(() -> "Trip".equals(chat.getName()));
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// Three members: the user plus the two chosen.
		assertEquals(3, group.members.size());
		// Bob's first MESSAGE has a header starting with code 'NG' and the group's id.
		assertTrue(nextMessage(mBob).startsWith("~[GC M:'NG' GID:" + group.id));
	}

	/** the body of the next MESSAGE the user agent gets */
	private static String nextMessage(SipUserAgent agent) {
		Request[] got = new Request[1];
		// Passes 1 to awaitRequest and advances the clock on each round; decoding with
		// StandardCharsets avoids the checked exception of the charset-name constructor.
		waitFor(() -> (got[0] = agent.awaitRequest(Request.MESSAGE, 1)) != null);
		return new String(got[0].getRawContent(), StandardCharsets.UTF_8);
	}

	@Test
	public void chatInGroup() throws Exception {
		GroupChatActivity chat = newGroup(mUser.launch());
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// Takes the second key of the members map as bob's login.
		String bob = group.members.keySet().toArray(new String[0])[1];
		// Consumes bob's group notice so the next read sees the chat message.
		nextMessage(mBob);

		// bob's app takes him into the group as he opens it, then he writes
		mUser.web.groupChats.post(bob, "join_group", new JSONObject().put("id", group.id));
		// Posting "send" as bob with the text under "mb" puts his text in the group, and the chat
		// must list it.
		mUser.web.groupChats.post(bob, "send", new JSONObject().put("id", group.id).put("mb", "Hi all"));
		waitFor(() -> listShows(chat, "Hi all"));

		((EditText) chat.findViewById(R.id.edt_message_content)).setText("Hello");
		chat.findViewById(R.id.btn_message_send).performClick();
		String hello = nextMessage(mBob);
		// A sent chat message carries code 'MG', the group id and a numeric MID before the text.
		assertTrue(hello, hello.matches("~\\[GC M:'MG' GID:" + group.id + " MID:\\d+\\]Hello"));
		waitFor(() -> listShows(chat, "Hello"));
		// every member but the author gets each message
		String toCarol;
		// Carol's queue may hold earlier group notices, so messages are read until one ends with
		// "]Hello".
		do {
			toCarol = nextMessage(mCarol);
		} while (!toCarol.endsWith("]Hello"));

		// message info: who got it, who read it (receipts go to the group's address)
		String mid = hello.replaceAll(".*MID:(\\d+).*", "$1");
		// Swaps bob's login for the group id in his address, so the receipts go to the group's SIP
		// address at the same domain.
		String room = mBob.getAddress().replaceAll(bob + "@", group.id + "@");
		mBob.sendMessage(room, "text/plain", "~[CONF:" + mid + "]");
		mBob.sendMessage(room, "text/plain", "~[READ:" + mid + "]");
		// Carol confirms delivery only, while bob confirms and reads.
		mCarol.sendMessage(room, "text/plain", "~[CONF:" + mid + "]");
		ListView list = chat.getFragment().getListView();
		// Scrolls to the last row, the Hello message, before long-pressing it.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppFlow.longPress(list, list.getAdapter().getCount() - 1);
		AppFlow.pickAction(chat, R.string.messages_menu_info_label);
		EventDetailsActivity info = AppFlow.next(EventDetailsActivity.class);
		View readBy = info.findViewById(R.id.messages_readby_cardview);
		View deliveredTo = info.findViewById(R.id.messages_deliveredto_cardview);
		// Bob must appear under "read by" and not under "delivered to"; carol appears only under
		// "delivered to".
		waitFor(() -> readBy.isShown() && shows(readBy, "Bob") && shows(deliveredTo, "Carol") && !shows(deliveredTo, "Bob"));
	}

	/** a member's message whose header has its code in lower case shows in the group's chat */
	@Test
	public void messageWithALowerCaseCode() throws Exception {
		GroupChatActivity chat = newGroup(mUser.launch());
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// Sent straight to the user's SIP address rather than through the group server, with the
		// code written as 'mg'.
		mBob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain",
				"~[GC M:'mg' GID:" + group.id + " MID:7]hi");
		waitFor(() -> listShows(chat, "hi"));
	}

	@Test
	public void groupInfo() throws Exception {
		GroupChatActivity chat = newGroup(mUser.launch());
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// Index 0 is taken as the user, 1 as bob and 2 as carol, following the key order of the
		// members map.
		String[] logins = group.members.keySet().toArray(new String[0]);
		// Drains carol's group notice first.
		nextMessage(mCarol);
		shadowOf(chat).clickMenuItem(R.id.gc_action_messages_settings);
		GroupChatInfoActivity info = AppFlow.next(GroupChatInfoActivity.class);

		EditText subject = (EditText) info.findViewById(R.id.gc_info_subject);
		subject.setText("Trip 2");
		// The Done action on the subject field submits the new subject.
		subject.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> "Trip 2".equals(group.subject));
		// Carol's notice ends with the old and new subject as JSON.
		assertTrue(nextMessage(mCarol).endsWith("{\"gs\":{\"old\":\"Trip\",\"new\":\"Trip 2\"}}"));

		// carol is made an admin, bob is removed
		memberRow(info, "Carol").performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Item 1 in carol's member dialog is expected to set her admin flag in the server stub.
		waitFor(() -> group.members.get(logins[2]).admin);
		memberRow(info, "Bob").performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Item 0 in bob's dialog removes him; his member entry stays, with status "d".
		waitFor(() -> "d".equals(group.members.get(logins[1]).status));
		// Carol is told of the admin change first, then of bob's removal by his login under MB.
		assertTrue(nextMessage(mCarol).endsWith("{\"gm\":[{\"l\":\"" + logins[2] + "\",\"a\":{\"new\":true}}]}"));
		assertTrue(nextMessage(mCarol).contains("MB:['" + logins[1] + "']"));

		// dave comes in
		info.findViewById(R.id.gc_info_add_member).performClick();
		ContactsFragmentActivity picker = AppFlow.next(ContactsFragmentActivity.class);
		ListView contacts = (ListView) picker.findViewById(android.R.id.list);
		waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3);
		// Row 2 of the picker is taken as dave.
		shadowOf(contacts).performItemClick(2);
		picker.findViewById(R.id.contacts_invite_container).performClick();
		// Hands the picker's result code and intent to the info screen, as the system would on
		// return.
		shadowOf(info).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> group.members.size() == 4 && memberRow(info, "Dave") != null);

		// Leaving sets the user's status to "l"; the same button then reads as delete.
		info.findViewById(R.id.gc_info_leave).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "l".equals(group.members.get(logins[0]).status));
		TextView leave = (TextView) info.findViewById(R.id.gc_info_leave);
		waitFor(() -> info.getString(R.string.button_delete_gc).equals(leave.getText().toString()));

		// one who left may delete the group
		leave.performClick();
		// A confirmed delete finishes the info screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
		// fetchGroup returns null once the local group record is gone.
		assertNull(GroupEntityImpl.getInstance().fetchGroup(info, group.id));
	}

	/** the group's photo: a picture of the colour from the gallery, through the crop screen */
	private static void choosePhoto(FragmentActivity screen, int color) throws Exception {
		// A 90 by 60 JPEG of one colour, written to the cache directory, is what the gallery
		// returns below.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group.jpg");
		Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		screen.findViewById(R.id.gc_info_avatar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The photo source chooser is the dialog fragment tagged "photo".
		DialogFragment chooser = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("photo");
		shadowOf((ListView) chooser.getView().findViewById(android.R.id.list)).performItemClick(1); // gallery
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Answers the gallery pick with the file's URI; cropAndSave then completes the crop
		// screen.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppFlow.cropAndSave(screen);
	}

	/** bob's app at the group's picture, avatar/gc/<id>: GET gives it, POST sends this one */
	private byte[] groupPicture(String id, byte[] picture) throws Exception {
		// Acts as bob's app, using HTTP Basic credentials "login:bobs" against the stub's avatar
		// URL.
		HttpURLConnection http = (HttpURLConnection) new URL(mUser.web.url() + "/avatar/gc/" + id).openConnection();
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login(mBob) + ":bobs").getBytes()));
		// With a picture, a multipart form with one "datafile" part is sent; setting doOutput
		// makes HttpURLConnection use POST. Without a picture the request is a plain GET.
		if (picture != null) {
			org.apache.http.HttpEntity form = MultipartEntityBuilder.create()
					.addBinaryBody("datafile", picture, ContentType.create("image/jpeg"), "gc.jpg").build();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", form.getContentType().getValue());
			form.writeTo(http.getOutputStream());
		}
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reads the whole response; for a GET it is the stored picture.
		http.getInputStream().transferTo(got);
		return got.toByteArray();
	}

	/** bob's next MESSAGE that tells of a new group photo */
	private void photoChangeTold() {
		String told;
		// Skips bob's messages until one carries the photo-change marker "ae":{"new":"1"}.
		do {
			told = nextMessage(mBob);
		} while (!told.contains("\"ae\":{\"new\":\"1\"}"));
	}

	@Test
	public void groupPhotos() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		GroupChatCreateActivity create = chooseMembers(tabs, 2);
		choosePhoto(create, Color.RED);
		create(create, "Band");
		waitFor(() -> create.isFinishing());
		GroupChatActivity chat = AppFlow.next(GroupChatActivity.class);
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// The app keeps the group photo at avatars/<group id>.jpg.
		File photo = new File(StorageUtils.getFolder("avatars/") + group.id + ".jpg");
		// chosen at creation: kept under the group's id, it goes up before the members are told of it
		photoChangeTold();
		byte[] first = Files.readAllBytes(photo.toPath());
		// The server's picture must equal the local file byte for byte.
		assertArrayEquals(first, groupPicture(group.id, null));

		// another one from the group info
		shadowOf(chat).clickMenuItem(R.id.gc_action_messages_settings);
		choosePhoto(AppFlow.next(GroupChatInfoActivity.class), Color.BLUE);
		photoChangeTold();
		// The blue picture must give bytes different from the red one.
		assertFalse(Arrays.equals(first, Files.readAllBytes(photo.toPath())));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), groupPicture(group.id, null));

		// bob's app sends one: the app, a member, downloads it
		mUser.web.groupChats.post(login(mBob), "join_group", new JSONObject().put("id", group.id));
		// Bob uploads the first, red picture again and posts photo_change; the app must download
		// it and overwrite its own file.
		groupPicture(group.id, first);
		mUser.web.groupChats.post(login(mBob), "photo_change", new JSONObject().put("id", group.id).put("ae", 1));
		waitFor(() -> Arrays.equals(first, Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void addedToAGroupWithAPhoto() throws Exception {
		ListView chats = mUser.messages(mUser.launch());
		// bob's app makes a group with carol and eve and gives it a picture, then adds alice
		JSONArray members = new JSONArray().put(new JSONObject().put("l", login(mCarol)))
				.put(new JSONObject().put("l", mUser.web.createAccount("48", "48600100600", "eves").login));
		// The server's create reply is JSON whose "gid" is the new group's id.
		String id = new JSONObject(mUser.web.groupChats.post(login(mBob), "create",
				new JSONObject().put("gs", "Choir").put("gmem", members.toString()))).getString("gid");
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, picture);
		// Bob uploads a 40 by 40 green JPEG before the user is a member.
		groupPicture(id, picture.toByteArray());
		mUser.web.groupChats.post(login(mBob), "photo_change", new JSONObject().put("id", id).put("ae", 1));
		mUser.web.groupChats.post(login(mBob), "add_member", new JSONObject().put("id", id)
				.put("gmem", new JSONArray().put(new JSONObject().put("l", mUser.account.login)).toString()));

		// the app, told of the group, gets its picture too
		waitFor(() -> chats.getChildCount() == 1 && shows(chats.getChildAt(0), "Choir"));
		File photo = new File(StorageUtils.getFolder("avatars/") + id + ".jpg");
		// Waits until the file exists and holds exactly the uploaded bytes.
		waitFor(() -> photo.exists() && Arrays.equals(picture.toByteArray(), Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void conferenceCall() throws Exception {
		GroupChatActivity chat = newGroup(mUser.launch());
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		// Holds the stub's member object, so inConference is read live from the server state.
		GroupChatApi.Member me = group.members.get(mUser.account.login);

		shadowOf(chat).clickMenuItem(R.id.gc_action_call_conference);
		CallGroupChatActivity call = AppFlow.next(CallGroupChatActivity.class);
		// Opening the conference call finishes the chat screen.
		waitFor(() -> me.inConference);
		assertTrue(chat.isFinishing());

		// the call bar shows once the room's call is up; its end button leaves the room
		waitFor(() -> call.findViewById(R.id.call_end_btn) != null && call.findViewById(R.id.call_end_btn).isShown());
		call.findViewById(R.id.call_end_btn).performClick();
		// The end button both finishes the call screen and takes the user out of the conference.
		waitFor(() -> call.isFinishing() && !me.inConference);
	}

	/** carol, not in the group, calls the user during its conference: the user takes her call and merges it, carol joins the group */
	@Test
	public void callMergedIntoTheConference() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		// Only the first contact is chosen, leaving carol outside the group.
		GroupChatCreateActivity create = chooseMembers(tabs, 1);
		create(create, "Trip");
		waitFor(() -> create.isFinishing());
		GroupChatActivity chat = AppFlow.next(GroupChatActivity.class);
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		shadowOf(chat).clickMenuItem(R.id.gc_action_call_conference);
		CallGroupChatActivity call = AppFlow.next(CallGroupChatActivity.class);
		waitFor(() -> group.members.get(mUser.account.login).inConference);

		// Carol calls with a minimal SDP offer: one audio stream using opus at 48000 Hz, two
		// channels, on payload 111.
		mCarol.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(),
				"v=0\r\no=carol 2 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n");
		// the platform hands SipService's ringing intent, reordered to the front, to the conference's call screen
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(call, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The second call's answer button appears once the call screen has carol's call; merge
		// becomes enabled after answering.
		waitFor(() -> call.findViewById(R.id.call_second_audio_btn).isShown());
		call.findViewById(R.id.call_second_audio_btn).performClick();
		waitFor(() -> call.findViewById(R.id.merge_btn).isEnabled());
		call.findViewById(R.id.merge_btn).performClick();
		// Merging adds carol to the group's members on the server.
		waitFor(() -> group.members.containsKey(login(mCarol)));
	}

	@Test
	public void invitedToAGroup() throws Exception {
		ListView chats = mUser.messages(mUser.launch());
		String bob = login(mBob);
		// bob's app creates a group with alice and carol
		JSONArray members = new JSONArray().put(new JSONObject().put("l", mUser.account.login).put("dn", "Alice"))
				.put(new JSONObject().put("l", login(mCarol)).put("dn", "Carol"));
		// Bob's app creates the group "Lunch" through the server, with the user among the members
		// from the start.
		String id = new JSONObject(mUser.web.groupChats.post(bob, "create",
				new JSONObject().put("gs", "Lunch").put("gmem", members.toString()))).getString("gid");
		GroupChatApi.Member me = mUser.web.groupChats.groups.get(id).members.get(mUser.account.login);

		waitFor(() -> chats.getChildCount() == 1 && shows(chats.getChildAt(0), "Lunch"));
		// The user's status is "w" until the chat is opened and "j" afterwards.
		assertEquals("w", me.status);
		chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
		GroupChatActivity chat = AppFlow.next(GroupChatActivity.class);
		// opening it joins the group: the others hear of it
		waitFor(() -> "j".equals(me.status) && "Lunch".equals(chat.getName()));
		String toCarol;
		// Carol's queue is read until the notice with code 'JG' for this group arrives.
		do {
			toCarol = nextMessage(mCarol);
		} while (!toCarol.startsWith("~[GC M:'JG' GID:" + id));
	}
}
