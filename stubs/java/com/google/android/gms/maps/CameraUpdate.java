// Stand-in for com.google.android.gms.maps.CameraUpdate (old play-services-maps, not served): a move of the camera,
// worked out against the current camera and the view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current, int width, int height);
}
