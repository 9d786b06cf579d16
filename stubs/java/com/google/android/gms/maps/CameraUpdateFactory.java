// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (old play-services-maps, not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
			}
		};
	}

	/** Centres the box and takes the largest zoom at which it fits in width x height less the padding. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
			final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
				double spanX = Projection.lngToX(bounds.northeast.longitude) - Projection.lngToX(bounds.southwest.longitude);
				double spanY = Projection.latToY(bounds.southwest.latitude) - Projection.latToY(bounds.northeast.latitude);
				// A box with no width gives no limit here, and so does one whose west edge lies
				// east of its east edge, as when it spans the 180th meridian, which the real map
				// fits as a narrow box.
				double fitX = spanX <= 0 ? Double.MAX_VALUE : Math.max(1, width - 2 * padding) / (256.0 * spanX);
				double fitY = spanY <= 0 ? Double.MAX_VALUE : Math.max(1, height - 2 * padding) / (256.0 * spanY);
				double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
				float z = (float) Math.max(0, Math.min(MAX_ZOOM, zoom));
				return new CameraPosition(bounds.getCenter(), z, current.tilt, current.bearing);
			}
		};
	}
}
