// Stand-in for com.google.android.gms.maps.SupportMapFragment (old play-services-maps, not served): its view is a
// plain map surface (no tiles) that draws the markers where the camera puts them and turns taps into marker clicks
// (a second tap on a marker whose info window is open is an info window click) or map clicks, and long presses into
// map long clicks; getMapAsync hands the GoogleMap to the callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private MapSurface mSurface;
	private GoogleMap mMap;
	private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSurface = new MapSurface(inflater.getContext());
		mMap = new GoogleMap(mSurface);
		mSurface.map = mMap;
		for (OnMapReadyCallback callback : mPending) {
			post(callback);
		}
		mPending.clear();
		return mSurface;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMap == null) {
			mPending.add(callback);
		} else {
			post(callback);
		}
	}

	private void post(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	static class MapSurface extends View {
		private static final int TOUCH_RADIUS = 48;
		GoogleMap map;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector gestures;

		MapSurface(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (map.mapLongClickListener != null) {
						map.mapLongClickListener.onMapLongClick(
								map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
					}
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only taps and long presses are handled; unlike the real map, dragging and pinching
			// never move the camera.
			return gestures.onTouchEvent(event) || super.onTouchEvent(event);
		}

		void tap(float x, float y) {
			Projection projection = map.getProjection();
			List<Marker> markers = map.getMarkers();
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker marker = markers.get(i);
				Point p = projection.toScreenLocation(marker.getPosition());
				if (Math.hypot(p.x - x, p.y - y) > TOUCH_RADIUS) {
					continue;
				}
				if (marker.isInfoWindowShown() && map.infoWindowClickListener != null) {
					map.infoWindowClickListener.onInfoWindowClick(marker);
				} else if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
			// Unlike the real map, a tap away from the markers leaves any open info window open.
			if (map.mapClickListener != null) {
				map.mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (map == null) {
				return;
			}
			Projection projection = map.getProjection();
			for (Marker marker : map.getMarkers()) {
				Point p = projection.toScreenLocation(marker.getPosition());
				paint.setColor(marker.isInfoWindowShown() ? Color.rgb(0xE0, 0x60, 0x10) : Color.rgb(0xC0, 0x20, 0x20));
				// Each marker is the same 12 px dot, whatever icon or title it has.
				canvas.drawCircle(p.x, p.y, 12, paint);
			}
		}
	}
}
