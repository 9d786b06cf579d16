/*
 * Follows one chat's options screen through three settings and reads each back from the policy
 * that PoliciesRepository stores under the buddy's login. The wallpaper chooser dialog leads
 * either to the gallery, whose tapped tile finishes it with RESULT_OK, or to a camera capture. The
 * test fakes the capture by writing a JPEG to the intent's output file before AppFlow.cropAndSave
 * completes the crop. Results are handed back to the options screen by hand, and the main looper
 * is idled after each step so that posted work and dialogs settle. The vibration preference is set
 * directly, and the user's own policy must still report the default afterwards.
 */
package unique.packagename.features.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.jalvatra.vippie2.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * A chat's options. Its wallpaper: the chooser opens the wallpaper gallery, a tapped wallpaper becomes the
 * chat's background (an image file kept in its policy); so does a camera photo cropped to the screen. Its custom notifications: the vibration picked for its
 * messages shows as the summary and is kept in the chat's policy; other chats keep theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperGalleryActivityTest {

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
	public void aPickedWallpaperAndVibrationAreKeptForThatChat() throws Exception {
		// The SIP address is cut to its user part (sip:X@Y becomes X), which is the key the chat's
		// policy is fetched under.
		String bob = mUser.buddy("48600100300", "bobpw").getAddress().replaceAll("sip:|@.*", "");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");
		shadowOf(chat).clickMenuItem(R.id.action_messages_edit);
		ContactInfoActivity options = AppFlow.next(ContactInfoActivity.class);
		// Idles the main looper so the options screen's posted work is done before its button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();

		options.findViewById(R.id.contact_info_options_background_image_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser is a dialog fragment found by its tag, and its buttons live in its dialog's
		// view, not in the activity's.
		DialogFragment chooser = (DialogFragment) options.getSupportFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
		chooser.getDialog().findViewById(R.id.wallpaper_galery).performClick();
		WallpaperGalleryActivity gallery = AppFlow.next(WallpaperGalleryActivity.class);
		RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gallery_recycler);
		// A RecyclerView creates no child views until it is measured and laid out. A 1080x1920
		// pass builds the tiles that getChildAt reads.
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		assertEquals(3, grid.getAdapter().getItemCount());
		// Taps the second of the three tiles; the gallery must then set RESULT_OK and finish
		// itself.
		grid.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertTrue(gallery.isFinishing());
		Intent started = shadowOf(options).getNextStartedActivityForResult().intent;
		// The gallery's result intent reaches the options screen through the request that screen
		// started for a result.
		shadowOf(options).receiveResult(started, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		Uri background = new PoliciesRepository().fetch(bob, 0).getBackgroundImageUri();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the header. A positive width shows the stored file is a
		// decodable image, without loading its pixels.
		BitmapFactory.decodeFile(new File(background.getPath()).getPath(), bounds);
		assertTrue(background.toString(), bounds.outWidth > 0);

		// a photo from the camera, cropped to the screen
		options.findViewById(R.id.contact_info_options_background_image_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chooser = (DialogFragment) options.getSupportFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
		chooser.getDialog().findViewById(R.id.camera).performClick();
		Intent capture = shadowOf(options).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// No camera runs, so a 640x480 JPEG is written at the path the capture intent names for
		// the photo.
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The data intent is null because the photo is already at EXTRA_OUTPUT.
		shadowOf(options).receiveResult(capture, Activity.RESULT_OK, null);
		AppFlow.cropAndSave(options);
		shadowOf(Looper.getMainLooper()).idle();
		Uri cropped = new PoliciesRepository().fetch(bob, 0).getBackgroundImageUri();
		// The cropped file must replace the gallery wallpaper in the policy.
		assertNotEquals(background, cropped);
		// Reset so that a failed decode leaves width 0 instead of the earlier file's width.
		bounds.outWidth = 0;
		BitmapFactory.decodeFile(cropped.getPath(), bounds);
		assertTrue(cropped.toString(), bounds.outWidth > 0);

		options.findViewById(R.id.contact_info_options_custom_notifacations).performClick();
		CustomNotificationsActivity notifications = AppFlow.next(CustomNotificationsActivity.class);
		// what the list dialog does on the user's pick
		ListPreference vibration = (ListPreference) notifications.getPreferenceScreen().findPreference("custom_notifications_message_vibration");
		vibration.setValue(VibrationPreference.Type.TYPE_LONG.getStringValue());
		shadowOf(Looper.getMainLooper()).idle();
		// The summary must show the entry that belongs to the chosen value.
		assertEquals(vibration.getEntry(), vibration.getSummary());
		notifications.finish();
		assertEquals(VibrationPreference.Type.TYPE_LONG, new PoliciesRepository().fetch(bob, 0).getMessageVibrateType());
		// The user's own login keeps TYPE_DEFAULT, so the pick is stored only for bob's chat.
		assertEquals(VibrationPreference.Type.TYPE_DEFAULT, new PoliciesRepository().fetch(mUser.account.login, 0).getMessageVibrateType());
	}
}
