/*
 * Pairs a loaded bitmap with its loader's caching permission. ImageLoadTask adds the pair to the
 * repository cache only when that permission is true.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

class ImageRepository$BitmapWrapper {
    public Bitmap mBitmap;
    private boolean mCachingAllowed;

    public ImageRepository$BitmapWrapper(Bitmap bitmap, boolean cachingAllowed) {
        this.mBitmap = bitmap;
        this.mCachingAllowed = cachingAllowed;
    }

    public Bitmap getBitmap() {
        return this.mBitmap;
    }

    public boolean cachingAllowed() {
        return this.mCachingAllowed;
    }
}
