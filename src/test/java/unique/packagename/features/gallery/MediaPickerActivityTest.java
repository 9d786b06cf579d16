package unique.packagename.features.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.AttachmentApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * In a chat with an app user, the attachment picker's "gallery" opens the media picker on the device's
 * albums (rows of MediaStore); the user opens an album, taps a picture, previews it and sends it: the picture
 * goes up to the attachment server for the buddy, who gets the message naming it. A picture the buddy sends
 * comes in with its thumbnail downloaded; the viewer opened from its row downloads the picture. A chat with a phone number (no app user) offers no attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

	/** the host's media store: the pictures a.jpg, b.jpg, ... of sDir (a the oldest), b.jpg in "Download", the rest in "Camera"; no videos */
	public static class MediaRows extends ContentProvider {
		static File sDir;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
			if (uri.toString().equals(images)) {
				for (int id = 7 + 25; id >= 7; id--) {
					File picture = new File(sDir, (char) ('a' + id - 7) + ".jpg");
					if (picture.exists()) {
						cursor.addRow(new Object[] { String.valueOf(id), id == 8 ? "Download" : "Camera", String.valueOf((id - 6) * 1000), picture.getPath() });
					}
				}
			} else if (uri.toString().startsWith(images + "/")) {
				cursor.addRow(new Object[] { file(uri).getPath() });
			}
			return cursor;
		}

		static File file(Uri uri) {
			return new File(sDir, (char) ('a' + Integer.parseInt(uri.getLastPathSegment()) - 7) + ".jpg");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void aPictureOfAnAlbumGoesToTheBuddy() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MediaRows.sDir = new File(context.getExternalCacheDir(), "DCIM");
		MediaRows.sDir.mkdirs();
		for (int id = 7; id <= 9; id++) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			File file = MediaRows.file(uri);
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new AssertionError(e);
				}
			});
		}
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = laidOut((RecyclerView) chat.findViewById(R.id.list));
		actions.getChildAt(0).performClick(); // gallery
		MediaPickerActivity picker = AppFlow.next(MediaPickerActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView albums = grid(picker, AlbumsGalleryPickerFragment.class);
		assertEquals(3, albums.getAdapter().getItemCount());
		View camera = albums.getChildAt(1);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.album_title)).getText().toString());
		camera.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView pictures = grid(picker, ImagesGalleryPickerFragment.class);
		assertEquals(2, pictures.getAdapter().getItemCount());
		pictures.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(chat).receiveResult(shadowOf(chat).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		MultiAttachmentsActivity preview = AppFlow.next(MultiAttachmentsActivity.class);
		((TextView) preview.findViewById(R.id.caption)).setText("at the lake");
		preview.findViewById(R.id.send).performClick();

		String body = awaitBody(bob, "~[ATT ");
		String id = mUser.web.attachments.attachments.keySet().iterator().next();
		AttachmentApi.Attachment sent = mUser.web.attachments.attachments.get(id);
		assertTrue(body, body.contains("RID:'" + id + "'") && body.contains("caption:'at the lake'"));
		assertEquals(mUser.account.login, sent.owner);
		assertArrayEquals(Files.readAllBytes(new File(MediaRows.sDir, "a.jpg").toPath()), sent.data.toByteArray());

		// Share: a long-press on the sent picture hands it to another app through the system's chooser
		ListView rows = (ListView) chat.findViewById(android.R.id.list);
		// once the chat has reloaded the row with the picture's server id
		AppFlow.waitFor(() -> !TextUtils.isEmpty(new ImageAttachmentEventData(
				(Cursor) rows.getAdapter().getItem(rows.getCount() - 1)).getAttachmentSourceId()));
		AppFlow.longPress(rows, rows.getCount() - 1);
		AppFlow.pickAction(chat, R.string.contact_info_share);
		Intent chooser = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		// the receiver's side: bob sends it back; its thumbnail comes down
		bob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain",
				"~[ID:r7]~[ATT RID:'" + id + "' type:'0' ext:'jpg' or:'0' caption:'back to you']");
		ImageAttachmentEventData[] received = new ImageAttachmentEventData[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try (Cursor c = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
					EventsContract.DataColumns.JOINED_PROJECTION, "direction=1", null, null)) {
				if (!c.moveToFirst()) {
					return false;
				}
				File thumb = new File((received[0] = new ImageAttachmentEventData(c)).getThumpPath());
				return thumb.exists() && Arrays.equals(sent.thumbnail, Files.readAllBytes(thumb.toPath()));
			}
		});
		assertEquals("back to you", received[0].getData("data5"));
		awaitBody(bob, ":r7]"); // its receipt (a read one: his chat is open)
		// its row opens the viewer, which brings down the picture itself
		ListView thread = (ListView) chat.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> thread.getCount() == 3); // today's date row and the two
		for (int i = 0; i < thread.getCount(); i++) {
			if (thread.isItemChecked(i)) { // the selection of the share above: unselecting closes its bar
				thread.performItemClick(thread.getChildAt(i - thread.getFirstVisiblePosition()), i, thread.getItemIdAtPosition(i));
			}
		}
		thread.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		thread.performItemClick(thread.getChildAt(thread.getChildCount() - 1), 2, thread.getItemIdAtPosition(2));
		AppFlow.next(AttachmentViewerActivity.class);
		File original = new File(received[0].getOrigPath());
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return original.exists() && Arrays.equals(sent.data.toByteArray(), Files.readAllBytes(original.toPath()));
		});
	}

	@Test
	public void aPhoneNumberGetsNoAttachments() {
		mUser.addPhoneBookContact("Carol", "+48 600 100 400");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_pay_msg, "Carol");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		assertEquals("This contact does not use " + chat.getString(R.string.app_name) + " yet", ShadowToast.getTextOfLatestToast());
		assertNull(chat.findViewById(R.id.list));
	}

	@Test
	public void noMorePicturesAreSelectedThanAMessageTakes() throws Exception {
		// ten pictures on the device, one more than the nine a message takes
		MediaRows.sDir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "DCIM");
		MediaRows.sDir.mkdirs();
		for (char name = 'a'; name <= 'j'; name++) {
			try (FileOutputStream out = new FileOutputStream(new File(MediaRows.sDir, name + ".jpg"))) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");
		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		laidOut((RecyclerView) chat.findViewById(R.id.list)).getChildAt(0).performClick(); // gallery
		MediaPickerActivity picker = AppFlow.next(MediaPickerActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		grid(picker, AlbumsGalleryPickerFragment.class).getChildAt(0).performClick(); // all pictures
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView pictures = grid(picker, ImagesGalleryPickerFragment.class);
		assertEquals(10, pictures.getAdapter().getItemCount());

		// a long-press selects the first; then a tap on each of the other nine
		pictures.getChildAt(0).performLongClick();
		for (int i = 1; i < 10; i++) {
			pictures.getChildAt(i).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		laidOut(pictures);
		int checked = 0;
		for (int i = 0; i < pictures.getChildCount(); i++) {
			checked += pictures.getChildAt(i).findViewById(R.id.gallery_check_selection).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(9, checked);
	}

	/** the body of the next message the buddy gets that holds the given text */
	private static String awaitBody(SipUserAgent bob, String text) {
		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains(text);
		});
		return body[0];
	}

	private static RecyclerView laidOut(RecyclerView grid) {
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		return grid;
	}

	/** the laid out grid of the shown fragment of that class that has something to show */
	private static RecyclerView grid(MediaPickerActivity activity, Class<?> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.getClass() == type && fragment.getView() != null) {
				RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.gallery_recycler);
				if (grid.getAdapter() != null) {
					return laidOut(grid);
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
