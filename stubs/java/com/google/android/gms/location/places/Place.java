// Stand-in for com.google.android.gms.location.places.Place (old play-services-places, not served).
package com.google.android.gms.location.places;

import android.net.Uri;

public interface Place {
	String getId();

	CharSequence getName();

	Uri getWebsiteUri();
}
