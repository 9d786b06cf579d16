package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A shared place of a location message: where it is and what it is called. Serializable, so a
 * list of them can travel in an intent.
 */
public class VippieMark implements Serializable {

	private final double mLongitude;
	private final double mLatitude;
	private final String mText;

	public VippieMark(double longitude, double latitude, String text) {
		mLongitude = longitude;
		mLatitude = latitude;
		mText = text;
	}

	public VippieMark(Marker marker) {
		this(marker.getPosition().longitude, marker.getPosition().latitude, marker.getTitle());
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getText() {
		return mText;
	}

	public LatLng getLatLng() {
		return new LatLng(mLatitude, mLongitude);
	}
}
