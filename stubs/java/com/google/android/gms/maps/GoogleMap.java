// Stand-in for com.google.android.gms.maps.GoogleMap (old play-services-maps, not served; there are no map tiles
// here). It keeps the markers, the camera, the map type and the listeners; camera moves and animations change the
// camera (animations end on the main thread, telling their callback); the projection follows the camera and the
// view's size; taps and long presses on the view (SupportMapFragment) reach the marker and map listeners; with my
// location on, the location manager's fixes are the map's "my location".
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	/**
	 * This surface draws no my-location button, so these settings change nothing on screen, unlike
	 * on the real map.
	 */
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private Location myLocation;
	private CancelableCallback pendingAnimation;
	OnMapClickListener mapClickListener;
	OnMapLongClickListener mapLongClickListener;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	InfoWindowAdapter infoWindowAdapter;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	List<Marker> getMarkers() {
		return markers;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	@Override
	public void onMarkerRemoved(Marker marker) {
		markers.remove(marker);
		view.invalidate();
	}

	@Override
	public void onInfoWindowShown(Marker shown) {
		for (Marker marker : markers) {
			if (marker != shown && marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			}
		}
		// The adapter's views are requested but never shown, since this surface draws no info
		// window, only a different marker colour.
		if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(shown) == null) {
			infoWindowAdapter.getInfoContents(shown);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		view.invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update, 0, callback);
	}

	/** The camera is at the end of the move at once; the callback hears onFinish after durationMs. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		cancelAnimation();
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		view.invalidate();
		pendingAnimation = callback;
		if (callback != null) {
			new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pendingAnimation == callback) {
						pendingAnimation = null;
						callback.onFinish();
					}
				}
			}, Math.max(0, durationMs));
		}
	}

	private void cancelAnimation() {
		CancelableCallback pending = pendingAnimation;
		pendingAnimation = null;
		if (pending != null) {
			pending.onCancel();
		}
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		// The type is stored but nothing reads it, so the surface looks the same for every type,
		// unlike the real map, which changes its tiles.
		mapType = type;
		view.invalidate();
	}


	/** Turning it on follows the location manager's GPS and network fixes; needs the location permission. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (enabled == myLocationEnabled || lm == null) {
			myLocationEnabled = enabled;
			return;
		}
		myLocationEnabled = enabled;
		if (!enabled) {
			lm.removeUpdates(locationListener);
			return;
		}
		for (String provider : lm.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
				myLocation = last;
			}
			lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
		}
	}

	/** The last fix while my location is on, else null. */
	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}
}
