// Stand-in for com.google.android.gms.maps.UiSettings (old play-services-maps, not served): the map's control
// switches.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
