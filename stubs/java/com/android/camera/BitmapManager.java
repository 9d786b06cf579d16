// Replacement for com.android.camera.BitmapManager (the gallery's crop-image code, not served): hands out the media
// store's thumbnail of an image or a video. Written for this project from its callers.
package com.android.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class BitmapManager {
	private static BitmapManager sManager;

	private BitmapManager() {
	}

	public static synchronized BitmapManager instance() {
		if (sManager == null) {
			sManager = new BitmapManager();
		}
		return sManager;
	}

	@SuppressWarnings("deprecation")
	public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options,
			boolean isVideo) {
		if (isVideo) {
			return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
		}
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
	}
}
