/*
 * Keyed image lookup that returns a bitmap now and can report one later through a callback.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

public interface IImageRepository<T>
{
    Bitmap requestImage(T obj, IImageRepositoryCallback<T> callback);
    void invalidateImage(T obj);

    interface IImageRepositoryCallback<T> {
       void onImageReady(T obj, Bitmap bitmap);
    }
}
