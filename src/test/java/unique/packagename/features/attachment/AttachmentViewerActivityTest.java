package unique.packagename.features.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.AttachmentApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.StorageUtils;

/**
 * A photo taken from the chat's picker is sent; its row opens the full-screen viewer, which
 * stars it, saves it to the public gallery folder, shares it, forwards it, sets it as the avatar and deletes it. A
 * recorded video goes up with its thumbnail; its row plays it in the system's player.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentViewerActivityTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;
	private MessagesFragmentActivity mChat;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void aSentPhotoIsStarredSavedSharedForwardedAndDeletedInTheViewer() throws Exception {
		AttachmentViewerActivity viewer = sentPhotoInTheViewer(64, 48);
		AppFlow.waitFor(() -> shadowOf(viewer).getOptionsMenu().findItem(2) != null);
		shadowOf(viewer).clickMenuItem(2); // star
		assertTrue(stored("star=1"));

		shadowOf(viewer).clickMenuItem(R.id.viewer_menu_save);
		assertEquals(viewer.getString(R.string.viewer_save_confirmation), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC)).list().length);

		shadowOf(viewer).clickMenuItem(R.id.viewer_menu_share);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		shadowOf(viewer).clickMenuItem(R.id.viewer_menu_forward);
		assertEquals(ForwardMessagesActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

		shadowOf(viewer).clickMenuItem(R.id.viewer_menu_delete);
		assertTrue(stored("deleted=1"));
	}

	@Test
	public void aSentPhotoIsCroppedAndUploadedAsTheAvatar() throws Exception {
		AttachmentViewerActivity viewer = sentPhotoInTheViewer(120, 90);
		AppFlow.waitFor(() -> shadowOf(viewer).getOptionsMenu().findItem(R.id.viewer_menu_set_as_avatar) != null);

		shadowOf(viewer).clickMenuItem(R.id.viewer_menu_set_as_avatar);
		MyProfileActivity profile = AppFlow.next(MyProfileActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		AppFlow.cropAndSave(profile);

		AppFlow.waitFor(() -> MyProfileProvider.getProfile().getAvatarTimestamp() > 0);
		// the square crop is what others now get from the server
		AvatarManager.getInstance().getAvatar(mUser.account.login);
		BitmapFactory.Options avatar = new BitmapFactory.Options();
		avatar.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(StorageUtils.getFolder("avatars/") + mUser.account.login + ".jpg", avatar);
		assertEquals(avatar.outWidth, avatar.outHeight);
		assertTrue(avatar.outWidth > 0);
	}

	@Test
	public void aRecordedVideoGoesToTheBuddy() throws Exception {
		Intent record = camera(2); // video
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		// the host's camera records the clip where it was asked to
		Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] clip = new byte[3000];
		new java.util.Random(5).nextBytes(clip);
		Files.write(new File(output.getPath()).toPath(), clip);
		shadowOf(mChat).receiveResult(record, Activity.RESULT_OK, null);
		MultiAttachmentsActivity preview = AppFlow.next(MultiAttachmentsActivity.class);
		// the host's decoder: the first frame of the clip (and of the copy the preview made of it)
		for (File video : new File(output.getPath()).getParentFile().listFiles((dir, name) -> name.endsWith(".mp4"))) {
			ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		send(preview, "type:'1'");
		AttachmentApi.Attachment sent = mUser.web.attachments.attachments.values().iterator().next();
		assertArrayEquals(clip, sent.data.toByteArray());
		assertTrue(sent.thumbnail.length > 0);

		// its row plays it in the system's player (the viewer and the chat stay behind it)
		ListView thread = (ListView) mChat.findViewById(android.R.id.list);
		thread.performItemClick(thread.getChildAt(1), 1, thread.getItemIdAtPosition(1)); // under today's date row
		Intent play;
		do {
			play = shadowOf(mChat).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(play.getAction()));
		assertEquals("video/mp4", play.getType());
		assertArrayEquals(clip, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
	}

	/** a photo of this size taken from Bob's chat and sent: its row opened in the full-screen viewer */
	private AttachmentViewerActivity sentPhotoInTheViewer(int width, int height) throws Exception {
		Intent capture = camera(1); // photo
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the host's camera writes the photo where it was asked to
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(mChat).receiveResult(capture, Activity.RESULT_OK, null);
		send(AppFlow.next(MultiAttachmentsActivity.class), "type:'0'");

		ListView thread = (ListView) mChat.findViewById(android.R.id.list);
		thread.performItemClick(thread.getChildAt(1), 1, thread.getItemIdAtPosition(1)); // under today's date row
		return AppFlow.next(AttachmentViewerActivity.class);
	}

	/** from the app's start, Bob's chat, its attachment picker's item: what it asks of the host's camera */
	private Intent camera(int item) throws Exception {
		mBob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		mChat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");
		shadowOf(mChat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = (RecyclerView) mChat.findViewById(R.id.list);
		actions.measure(1080, 1920);
		actions.layout(0, 0, 1080, 1920);
		actions.getChildAt(item).performClick();
		return shadowOf(mChat).getNextStartedActivityForResult().intent;
	}

	/** the preview's send: Bob gets the attachment's message */
	private void send(MultiAttachmentsActivity preview, String type) {
		preview.findViewById(R.id.send).performClick();
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = mBob.awaitRequest(Request.MESSAGE, 0);
			return got != null && new String(got.getRawContent(), "UTF-8").contains(type);
		});
	}

	private static boolean stored(String selection) {
		try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
				EventsContract.DataColumns.CONTENT_URI, null, "subtype=2 AND " + selection, null, null)) {
			return c.getCount() == 1;
		}
	}
}
