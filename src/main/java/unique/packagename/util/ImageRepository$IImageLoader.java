/*
 * One bitmap source; ImageLoadTask tries loaders in array order, and null moves to the next.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

public interface ImageRepository$IImageLoader<T> {
   boolean cachingAllowed();

   Bitmap load(T obj);
}
