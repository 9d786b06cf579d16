/*
 * Holds one place result. All fields except mUrl are fixed at construction; PlacesWebApiHelper
 * fills them from the search reply.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place near the chosen point, as the places web API describes it.
 */
public class PlaceItem {

	private final String mId;
	private final String mName;
	private final String mAddress;
	private final String mIconUrl;
	private final LatLng mLatLng;
	/**
	 * The only mutable field. The constructor leaves it null until setUrl is called.
	 */
	private String mUrl;

	public PlaceItem(String id, String name, String address, String iconUrl, LatLng latLng) {
		mId = id;
		mName = name;
		mAddress = address;
		mIconUrl = iconUrl;
		mLatLng = latLng;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
