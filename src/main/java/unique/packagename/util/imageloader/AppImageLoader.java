package unique.packagename.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URLConnection;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import unique.packagename.VippieApplication;

/**
 * The app's image loader: universal-image-loader with the display options its screens use. Plain
 * file paths are taken as file:// URIs.
 */
public class AppImageLoader extends ImageLoader {

	/**
	 * One shared grey drawable serves as the image for empty URIs and for failed photo loads.
	 */
	private static final ColorDrawable PHOTO_PLACEHOLDER = new ColorDrawable(Color.LTGRAY);

	public static final DisplayImageOptions OPTIONS_PHOTO_DEFAULT = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(PHOTO_PLACEHOLDER).showImageOnFail(PHOTO_PLACEHOLDER).cacheInMemory(true).build();

	public static final DisplayImageOptions OPTIONS_BIG_PHOTO = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false).build();

	public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();

	/**
	 * RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory at the cost of
	 * transparency.
	 */
	public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_THUMB = new DisplayImageOptions.Builder()
			.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

	public static final DisplayImageOptions OPTIONS_ATTACHMENT_VIEWER = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(true).build();

	public static final DisplayImageOptions OPTIONS_GALLERY = new DisplayImageOptions.Builder().cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();

	/**
	 * The same instance as OPTIONS_GALLERY, under a second name.
	 */
	public static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = OPTIONS_GALLERY;

	public static final DisplayImageOptions OPTIONS_POLICY_THUMB_WALLPAPER = new DisplayImageOptions.Builder()
			.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).build();

	private static AppImageLoader sInstance;

	/**
	 * Synchronized so that concurrent first calls create and init only one loader; init finishes
	 * before any caller gets the instance.
	 */
	public static synchronized AppImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new AppImageLoader();
			sInstance.init(ImageLoaderConfiguration.createDefault(VippieApplication.getContext()));
		}
		return sInstance;
	}

	private static String toUri(String uri) {
		return uri != null && uri.startsWith("/") ? "file://" + uri : uri;
	}

	@Override
	public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		super.displayImage(toUri(uri), imageAware, options, targetSize, listener, progressListener);
	}

	/**
	 * A contact's picture, or the placeholder when there is none.
	 */
	public void displayPhoto(String uri, ImageView imageView, String name) {
		displayImage(uri, imageView, OPTIONS_PHOTO_DEFAULT);
	}

	public void displayPhoto(String uri, ImageView imageView, String name, int initialFontSize) {
		displayPhoto(uri, imageView, name);
	}

	public void displayPhoto(String uri, ImageView imageView, String name, boolean isGroup) {
		displayPhoto(uri, imageView, name);
	}

	public Bitmap loadPhotoSync(String uri, Context context, String name) {
		return loadPhotoSync(uri, context, name, false);
	}

	public Bitmap loadPhotoSync(String uri, Context context, String name, boolean isGroup) {
		// A null or empty uri returns null without asking the loader.
		return uri == null || uri.length() == 0 ? null : loadImageSync(toUri(uri), OPTIONS_PHOTO_DEFAULT);
	}

	/** A video file gives its first frame (the image decoder reads images only); null when it cannot be read. */
	public Bitmap loadPhotoSync(String path, ImageSize size) {
		// The type is guessed from the file name's extension alone; an unknown extension gives
		// null and falls through to the image decoder.
		String type = URLConnection.guessContentTypeFromName(path);
		if (type != null && type.startsWith("video/")) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				// The frame near time 0 is asked for; a null result is passed on as is.
				Bitmap frame = retriever.getFrameAtTime(0);
				retriever.release();
				return frame;
			} catch (RuntimeException | IOException e) {
				// After any failure, including one from the first release, release is tried again
				// so the retriever's native resources are freed; errors from that second release
				// are ignored.
				try {
					retriever.release();
				} catch (RuntimeException | IOException ignored) {
				}
				return null;
			}
		}
		// Not a video, so the library decodes it scaled for the given size.
		return loadImageSync(toUri(path), size);
	}

	public Bitmap loadPhotoSync(String path, ImageSize size, DisplayImageOptions options) {
		return loadImageSync(toUri(path), size, options);
	}

	public void removeFromCache(String uri) {
		// Both caches are cleared under the converted URI, the same form used when the image was
		// loaded.
		MemoryCacheUtils.removeFromCache(toUri(uri), getMemoryCache());
		DiskCacheUtils.removeFromCache(toUri(uri), getDiskCache());
	}
}
