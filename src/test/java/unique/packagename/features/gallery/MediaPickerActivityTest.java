package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * J38, the gallery part: the chat's picker "gallery" opens the media picker on the device's albums (rows of
 * MediaStore); the user opens an album and taps a picture, which goes back to the chat as its content uri.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

	/** the host's media store: three pictures in two albums, no videos */
	public static class MediaRows extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				cursor.addRow(new Object[] { "9", "Camera", "3000", "/sdcard/DCIM/c.jpg" });
				cursor.addRow(new Object[] { "8", "Download", "2000", "/sdcard/Download/b.jpg" });
				cursor.addRow(new Object[] { "7", "Camera", "1000", "/sdcard/DCIM/a.jpg" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	@Test
	public void aPictureOfAnAlbumGoesBackToTheChat() {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		signedIn();
		MediaPickerActivity activity = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView albums = grid(activity, AlbumsGalleryPickerFragment.class);
		assertEquals(3, albums.getAdapter().getItemCount());
		View camera = albums.getChildAt(1);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.album_title)).getText().toString());
		camera.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView pictures = grid(activity, ImagesGalleryPickerFragment.class);
		assertEquals(2, pictures.getAdapter().getItemCount());
		pictures.getChildAt(1).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<Uri> uris = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("multi_uris");
		assertEquals(1, uris.size());
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), uris.get(0));
	}

	/** the laid out grid of the shown fragment of that class that has something to show */
	private static RecyclerView grid(MediaPickerActivity activity, Class<?> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.getClass() == type && fragment.getView() != null) {
				RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.gallery_recycler);
				if (grid.getAdapter() != null) {
					grid.measure(1080, 1920);
					grid.layout(0, 0, 1080, 1920);
					return grid;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** a registered user (these screens are only for one) */
	static void signedIn() {
		unique.packagename.settings.SettingsEditor editor = unique.packagename.VippieApplication.getSettings().getEditor();
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_USER_NAME, "u1000001");
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_PASSWORD, "Pw123456a");
		editor.commit();
	}
}
