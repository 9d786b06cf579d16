/*
 * Background job that ImageRepository queues on a cache miss. It checks the cache again, then
 * tries each loader in turn. It caches the result only if that loader allows it. Finally it calls
 * the callback on the executor thread, and only when a bitmap was obtained.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

class ImageRepository$ImageLoadTask implements Runnable {
   final ImageRepository imageRepository;
   private Object mKey;
   private IImageRepository.IImageRepositoryCallback mCallback;

   public ImageRepository$ImageLoadTask(ImageRepository imageRepository, Object key, IImageRepository.IImageRepositoryCallback callback) {
      this.imageRepository = imageRepository;
      this.mKey = key;
      this.mCallback = callback;
   }

   public void run() {
      // Another task for the same key may have filled the cache after this one was queued.
      // Checking again avoids loading the image twice.
      ImageRepository$BitmapWrapper bitmapWrapper = this.imageRepository.getFromCache(this.mKey);
      if(bitmapWrapper == null) {
         bitmapWrapper = this.loadSafely();
         if(bitmapWrapper != null && bitmapWrapper.cachingAllowed()) {
            this.imageRepository.addToCache(this.mKey, bitmapWrapper);
         }
      }

      if(this.mCallback != null) {
         Bitmap bitmap = null;
         if(bitmapWrapper != null) {
            bitmap = bitmapWrapper.getBitmap();
         }

         // On failure the callback is never called, so the caller keeps whatever placeholder
         // requestImage returned.
         if(bitmap != null) {
            this.mCallback.onImageReady(this.mKey, bitmap);
         }
      }

   }

   /**
    * The first loader in array order that returns a non-null bitmap wins. Any Throwable, including
    * OutOfMemoryError, is logged and the next loader is tried. If every loader fails or returns
    * null, the result is null.
    */
   private ImageRepository$BitmapWrapper loadSafely() {
      for(ImageRepository$IImageLoader imageLoader : this.imageRepository.mImageLoaders) {
         try {
            Bitmap bitmap = imageLoader.load(this.mKey);
            if(bitmap != null) {
               return new ImageRepository$BitmapWrapper(bitmap, imageLoader.cachingAllowed());
            }
         } catch (Throwable e) {
            Log.e(String.format("Error while loading bitmap: %s", e));
         }
      }

      return null;
   }

   /**
    * Swaps in the repository's default bitmap when the given one is null.
    */
   private Bitmap getDefaultIfNull(Bitmap bitmap) {
      return bitmap != null?bitmap:this.imageRepository.mDefaultBitmap;
   }
}
