// Stand-in for com.google.android.gms.maps.Projection (old play-services-maps, not served): converts between map
// points and view pixels with the Web Mercator projection of the camera at the moment it was taken (256 px world
// at zoom 0, the camera target at the view's centre).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double scale = worldSize(camera.zoom);
		double x = (lngToX(location.longitude) - lngToX(camera.target.longitude)) * scale + width / 2.0;
		double y = (latToY(location.latitude) - latToY(camera.target.latitude)) * scale + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = worldSize(camera.zoom);
		double x = lngToX(camera.target.longitude) + (point.x - width / 2.0) / scale;
		double y = latToY(camera.target.latitude) + (point.y - height / 2.0) / scale;
		return new LatLng(yToLat(y), x * 360.0 - 180.0);
	}

	static double worldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	/** 0..1 across the world, west to east. */
	static double lngToX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	/** 0..1 down the world, north to south. */
	static double latToY(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
