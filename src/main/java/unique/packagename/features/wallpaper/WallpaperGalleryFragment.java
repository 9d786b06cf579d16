/*
 * Builds the gallery grid from a fixed array of drawable ids and loads each thumbnail through the
 * image loader by its id. A tap copies that drawable's raw resource into the wallpaper storage
 * folder, sets the file's URI as the activity's OK result and closes the activity. The delete and
 * forward hooks of the gallery base are left empty here.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.features.gallery.GalleryFragment;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * A grid of the wallpapers bundled with the app. A tap copies the picked one into the wallpaper
 * folder (the chat reads its background from a file) and hands its file uri back under
 * "key_result_uri", as WallpaperChooserBottomDialog reads it.
 */
public class WallpaperGalleryFragment extends GalleryFragment {

	/**
	 * Grid order follows this array; the adapter's items, the thumbnail URIs and the copied file
	 * names all come from these ids alone.
	 */
	private static final int[] WALLPAPERS = {R.drawable.wallpaper_green, R.drawable.wallpaper_blue, R.drawable.wallpaper_sand};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		showGallery();
		return view;
	}

	@Override
	protected GalleryAdapter getAdapter() {
		// Boxes the int array into a list, as the generic adapter takes a List<Integer>.
		List<Integer> list = new ArrayList<>();
		for (int wallpaper : WALLPAPERS) {
			list.add(wallpaper);
		}
		return new GalleryAdapter<Integer>(list, getSpanCount()) {
			@Override
			protected void setThumbnail(ViewHolder holder, Integer item) {
				AppImageLoader.getInstance().displayImage("drawable://" + item, holder.imageView, AppImageLoader.OPTIONS_GALLERY);
			}

			@Override
			protected void onItemClick(Integer item) {
				onWallpaperPicked(item);
			}
		};
	}

	final void onWallpaperPicked(int wallpaper) {
		Activity activity = getActivity();
		// The file is named after the resource entry name, e.g. wallpaper_green.png, so picking
		// the same wallpaper again writes over the same file instead of adding another.
		File file = new File(StorageUtils.getFolder("wallpaper/") + getResources().getResourceEntryName(wallpaper) + ".png");
		try {
			// The android.resource URI names the drawable by package and numeric id, which lets
			// the storage helper copy it like any other URI.
			StorageUtils.copyFromUriToFile(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + wallpaper), file);
		} catch (IOException e) {
			Log.e("WallpaperGalleryFragment copy failed", e);
			// On a failed copy no result is set and the activity stays open.
			return;
		}
		Intent data = new Intent();
		data.putExtra("key_result_uri", Uri.fromFile(file));
		// The result must be set before finish so that the caller receives it.
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	/**
	 * Bundled wallpapers are neither deleted nor forwarded, so this and forwardItems do nothing.
	 */
	@Override
	protected void deleteItem(Object item) {
	}

	@Override
	protected void forwardItems(List<Object> items) {
	}
}
