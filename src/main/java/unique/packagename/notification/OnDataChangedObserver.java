/*
 * Turns any change on the observed event URIs into a debounced refresh request on the service's
 * handler, which runs on that handler's background thread.
 */
package unique.packagename.notification;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class OnDataChangedObserver extends ContentObserver{

    final NotificationService service;

    public OnDataChangedObserver(NotificationService service, Handler handler) {
        super(handler);
        
        this.service = service;
    }

    /**
     * Left empty. All the work is in the two-argument overload, which the framework calls with the
     * changed URI.
     */
    @Override
    public void onChange(boolean selfChange) {
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // reschedule the pending notify message (what = 1) after 500 ms
        service.mServiceHandler.removeMessages(1);
        
        service.mServiceHandler.sendEmptyMessageDelayed(
                1,
                500L);
    }

}
