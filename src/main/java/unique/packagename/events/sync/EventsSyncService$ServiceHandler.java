package unique.packagename.events.sync;

import android.content.SyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import unique.packagename.contacts.auth.Authenticator;

final class EventsSyncService$ServiceHandler extends Handler
{
    final EventsSyncService service;
    
    public EventsSyncService$ServiceHandler(final EventsSyncService service, final Looper looper)
    {
        super(looper);
        this.service = service;
    }
    
    @Override
    public final void handleMessage(final Message message)
    {
        // Runs on the service's background looper. A fresh SyncResult keeps error state per run,
        // and a null account makes the sync a no-op.
        EventsSyncService.sSyncAdapter.onPerformSync(Authenticator.getAccount(this.service), null, null, null, new SyncResult());
    }
}
