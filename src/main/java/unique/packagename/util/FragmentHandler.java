/*
 * Posts work to the thread that created this object, through a Handler bound to that thread's
 * Looper. The fragment is asked first, by task name, whether callbacks may run.
 */
package unique.packagename.util;

import android.os.Handler;

import unique.packagename.VippieFragment;

public class FragmentHandler
{
    VippieFragment fragment;
    Handler handler = new Handler();
    
    public FragmentHandler(VippieFragment fragment)
    {
        this.fragment = fragment;
    }
    
    @Deprecated
    public boolean post(Runnable r)
    {
        return handler.post(r);
    }

    /**
     * Returns false when the fragment refuses the task or the Handler cannot queue it, and true
     * only when it is queued.
     */
    public boolean post(Runnable r, String taskName)
    {
        boolean posted = false;

        if (fragment.canPerformCallbackAction(taskName))
            posted = handler.post(r);

        return posted;
    }
}
