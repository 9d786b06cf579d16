/*
 * Gives the system one shared ContactsSyncAdapter binder on every bind. The adapter is created
 * during the first onCreate.
 */
package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's sync manager the contacts sync adapter (res/xml/syncadapter.xml).
 */
public class ContactsSyncService extends Service {

	private static ContactsSyncAdapter sSyncAdapter;

	@Override
	public void onCreate() {
		// The lock on the class, together with the static field, lets only the first service
		// instance create the adapter. Later instances reuse it.
		synchronized (ContactsSyncService.class) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
