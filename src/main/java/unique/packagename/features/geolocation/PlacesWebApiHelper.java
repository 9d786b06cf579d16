/*
 * Builds a Places web API URL from a point, a fixed radius and the app's key. fetch runs it on a
 * new thread, reads the whole body, and turns each entry of the JSON "results" array into a
 * PlaceItem. The listener is called once per request, on that thread, with the places parsed
 * before any failure. A name-encoding failure instead answers at once with an empty list.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unique.packagename.VippieApplication;

/**
 * Asks the Google Places web API for places near a point (nearby search) or matching a name
 * (text search) on a background thread; the listener gets the places, or none when the lookup
 * fails.
 */
public class PlacesWebApiHelper {

	private static final String NEARBY = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%f,%f&radius=%d&key=%s";
	private static final String TEXT = "https://maps.googleapis.com/maps/api/place/textsearch/json?query=%s&location=%f,%f&radius=%d&key=%s";
	/**
	 * Passed as the API's radius, in meters.
	 */
	private static final int RADIUS = 500;

	public interface IOnPlacesLoadedListener {
		void onPlaces(List<PlaceItem> placeItems);
	}

	public void fetchPlaces(LatLng position, IOnPlacesLoadedListener listener) {
		// Locale.US keeps a decimal point in the coordinates, so 52.5 and 13.4 give
		// "location=52.500000,13.400000".
		fetch(String.format(Locale.US, NEARBY, position.latitude, position.longitude, RADIUS, key()), listener);
	}

	public void fetchPlacesByName(String name, LatLng position, IOnPlacesLoadedListener listener) {
		try {
			// The name is URL-encoded so it stays one query value: "city hall" becomes
			// "city+hall".
			fetch(String.format(Locale.US, TEXT, URLEncoder.encode(name, "UTF-8"), position.latitude, position.longitude,
					RADIUS, key()), listener);
		} catch (UnsupportedEncodingException e) {
			// Reached only if UTF-8 is unsupported, which Java guarantees it never is. The answer
			// goes on the caller's thread.
			listener.onPlaces(new ArrayList<PlaceItem>());
		}
	}

	private static String key() {
		return VippieApplication.getContext().getString(R.string.google_api_key);
	}

	private void fetch(final String url, final IOnPlacesLoadedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<PlaceItem> places = new ArrayList<PlaceItem>();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					try {
						InputStream in = connection.getInputStream();
						try {
							byte[] buffer = new byte[4096];
							int n;
							while ((n = in.read(buffer)) > 0) {
								body.write(buffer, 0, n);
							}
						} finally {
							in.close();
						}
					} finally {
						// Disconnected after the body is read, whether reading succeeded or not.
						connection.disconnect();
					}
					// A reply without "results" gives no places.
					JSONArray results = new JSONObject(body.toString("UTF-8")).optJSONArray("results");
					for (int i = 0; results != null && i < results.length(); i++) {
						JSONObject place = results.getJSONObject(i);
						// An entry without geometry/location throws, so the loop stops and only
						// the places before it are kept.
						JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
						// Nearby search answers with "vicinity" and text search with
						// "formatted_address"; whichever is present becomes the address.
						places.add(new PlaceItem(place.optString("place_id"), place.optString("name"),
								place.has("vicinity") ? place.optString("vicinity") : place.optString("formatted_address"),
								place.optString("icon"), new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
					}
				} catch (Exception e) {
					Log.w("Places lookup failed: " + e);
				}
				// Called after a failure too, so the listener always hears back from the thread.
				listener.onPlaces(places);
			}
		}).start();
	}
}
