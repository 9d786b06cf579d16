/*
 * Callback through which GeolocationManager hands each received location to its listeners.
 */
package unique.packagename.features.geolocation;

import android.location.Location;

public interface IGeolocationListener {

    public void onLocationReceived(Location loc);
}
