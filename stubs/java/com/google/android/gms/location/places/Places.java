// Stand-in for com.google.android.gms.location.places.Places (old play-services-places, not served). There is no
// place database behind it: a lookup by id on a connected client succeeds and finds nothing; on a client that is
// not connected it fails with API_NOT_CONNECTED.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
	public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

	public interface GeoDataApi {
		PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);
	}

	public static final GeoDataApi GeoDataApi = new GeoDataApi() {
		@Override
		public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
			Status status = new Status(client.isConnected() ? Status.SUCCESS : Status.API_NOT_CONNECTED);
			return new PendingResult<PlaceBuffer>(new PlaceBuffer(status, Collections.<Place>emptyList()));
		}
	};

	private Places() {
	}
}
