// Stand-in for com.google.android.gms.location.places.PlaceBuffer (old play-services-places, not served): the places
// a lookup found, with its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer implements Result {
	private final Status status;
	private final List<Place> places;

	PlaceBuffer(Status status, List<Place> places) {
		this.status = status;
		this.places = new ArrayList<Place>(places);
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return places.size();
	}

	public Place get(int index) {
		return places.get(index);
	}

	public void release() {
		places.clear();
	}
}
