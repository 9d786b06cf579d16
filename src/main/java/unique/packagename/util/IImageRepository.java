package unique.packagename.util;

import android.graphics.Bitmap;

public interface IImageRepository<T>
{
    Bitmap requestImage(T obj, IImageRepository$IImageRepositoryCallback<T> callback);
    void invalidateImage(T obj);
}
