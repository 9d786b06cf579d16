package unique.packagename.util;

import android.graphics.Bitmap;

public interface IImageRepository$IImageRepositoryCallback<T> {
   void onImageReady(T obj, Bitmap bitmap);
}
