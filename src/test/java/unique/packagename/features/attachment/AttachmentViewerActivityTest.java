package unique.packagename.features.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.StorageUtils;

/**
 * J38 by camera and J56: a photo taken from the chat's picker is sent; its row opens the full-screen viewer, which
 * stars it, saves it to the public gallery folder, shares it, forwards it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentViewerActivityTest {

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
	public void aSentPhotoIsStarredSavedSharedForwardedAndDeletedInTheViewer() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = (RecyclerView) chat.findViewById(R.id.list);
		actions.measure(1080, 1920);
		actions.layout(0, 0, 1080, 1920);
		actions.getChildAt(1).performClick(); // photo
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the host's camera writes the photo where it was asked to
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		MultiAttachmentsActivity preview = AppFlow.next(MultiAttachmentsActivity.class);
		preview.findViewById(R.id.send).performClick();
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && new String(got.getRawContent(), "UTF-8").contains("type:'0'");
		});

		ListView thread = (ListView) chat.findViewById(android.R.id.list);
		thread.performItemClick(thread.getChildAt(1), 1, thread.getItemIdAtPosition(1)); // under today's date row
		AttachmentViewerActivity viewer = AppFlow.next(AttachmentViewerActivity.class);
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

	private static boolean stored(String selection) {
		try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
				EventsContract.DataColumns.CONTENT_URI, null, "subtype=2 AND " + selection, null, null)) {
			return c.getCount() == 1;
		}
	}
}
