/*
 * Handles GeolocationManager's handler messages: code 0 removes the pending location request
 * registered with the manager's PendingIntent.
 */
package unique.packagename.features.geolocation;

import android.os.Handler;
import android.os.Message;

class RemoveUpdatesCallback implements Handler.Callback {
        final GeolocationManager manager;

        RemoveUpdatesCallback(GeolocationManager geolocationManager) {
            this.manager = geolocationManager;
        }

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // remove pending location updates
                case 0:
                    manager.mLocationMgr.removeUpdates(manager.myLocationIntent);
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this one.
            return false;
        }
    }
