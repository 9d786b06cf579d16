/*
 * Image store keyed by T that answers from an in-memory map or queues a background load.
 * requestImage returns the cached bitmap, or on a miss returns the default bitmap and queues an
 * ImageLoadTask. That task fills the cache and notifies the callback. The map is shared between
 * callers and the worker thread, so every access locks on it. Repeated misses for one key can
 * queue several tasks, which the task's cache check absorbs.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRepository<T> implements IImageRepository<T>
{
    /**
     * Null until setDefaultBitmap is called, so a miss returns null before then.
     */
    Bitmap mDefaultBitmap;
    /**
     * Tried in order by ImageLoadTask; the array is used as given.
     */
    ImageRepository$IImageLoader<T>[] mImageLoaders;
    private final Map<T, ImageRepository$BitmapWrapper> mBitmapCache = new HashMap<T, ImageRepository$BitmapWrapper>();
    /**
     * One worker, so loads run one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    
    public ImageRepository(ImageRepository$IImageLoader<T>[] imageLoaders)
    {
        mImageLoaders = imageLoaders;
    }

    /**
     * Drops every cached bitmap. Tasks already queued can still add entries afterward.
     */
    public void clear()
    {
        synchronized (mBitmapCache)
        {
            mBitmapCache.clear();
        }
    }
    
    public void close()
    {
        // Interrupts the running load and discards queued ones. Any later submitLoad is rejected
        // and logged, so requestImage keeps returning the default on misses.
        mExecutor.shutdownNow();
    }
    
    public void setDefaultBitmap(Bitmap bitmap)
    {
        mDefaultBitmap = bitmap;
    }

    @Override
    public Bitmap requestImage(T id, IImageRepository.IImageRepositoryCallback<T> callback)
    {
        Bitmap result;
        ImageRepository$BitmapWrapper bitmapWrapper = getFromCache(id);

        if (bitmapWrapper != null)
        {
            result = bitmapWrapper.getBitmap();
        }
        else
        {
            submitLoad(id, callback);
            result = mDefaultBitmap;
        }

        return result;
    }
    
    /**
     * Later requests for this key miss the cache and trigger a new load.
     */
    @Override
    public void invalidateImage(T id)
    {
        removeFromCache(id);
    }

    protected ImageRepository$BitmapWrapper getFromCache(T id)
    {
        synchronized (mBitmapCache)
        {
            return mBitmapCache.get(id);
        }
    }
    
    protected boolean removeFromCache(T id)
    {
        synchronized (mBitmapCache)
        {
            return (mBitmapCache.remove(id) != null);
        }
    }
    
    protected void addToCache(T id, ImageRepository$BitmapWrapper bitmap)
    {
        synchronized (mBitmapCache)
        {
            mBitmapCache.put(id, bitmap);
        }
    }

    /**
     * A rejected submission, such as after close(), is only logged. The callback then never fires
     * for that request.
     */
    protected void submitLoad(T id, IImageRepository.IImageRepositoryCallback<T> callback)
    {
        ImageRepository$ImageLoadTask task = new ImageRepository$ImageLoadTask(this, id, callback);

        try
        {
            mExecutor.submit(task);
        }
        catch (Exception ex)
        {
            Log.w(ex);
        }
    }
}
