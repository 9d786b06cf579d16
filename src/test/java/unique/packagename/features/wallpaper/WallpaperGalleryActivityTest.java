package unique.packagename.features.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * J54: the chat options' wallpaper chooser opens the wallpaper gallery; a tap on a wallpaper hands back a file of
 * it, which the chat can load as its background.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperGalleryActivityTest {

	@Test
	public void aPickedWallpaperComesBackAsAnImageFile() {
		signedIn();
		WallpaperGalleryActivity activity = Robolectric.buildActivity(WallpaperGalleryActivity.class).setup().get();
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gallery_recycler);
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		assertEquals(3, grid.getAdapter().getItemCount());

		grid.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri uri = shadowOf(activity).getResultIntent().getParcelableExtra("key_result_uri");
		File file = new File(uri.getPath());
		assertTrue(file.getPath(), file.exists());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		assertTrue(bounds.outWidth > 0);
		assertTrue(activity.isFinishing());
	}

	/** a registered user (these screens are only for one) */
	static void signedIn() {
		unique.packagename.settings.SettingsEditor editor = unique.packagename.VippieApplication.getSettings().getEditor();
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_USER_NAME, "u1000001");
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_PASSWORD, "Pw123456a");
		editor.commit();
	}
}
