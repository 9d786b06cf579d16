/*
 * Moves the map camera of a MapActivityMultiMarkers so that every point gathered in a bounds
 * builder fits inside the map view, once layout has given that view its size. It removes itself
 * after the first layout pass in which the map exists.
 */
package unique.packagename.features.geolocation;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalvatra.vippie2.R;

class FitBoundsOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final MapActivityMultiMarkers markers;
        final LatLngBounds.Builder builder;

        FitBoundsOnLayoutListener(MapActivityMultiMarkers multiMarkers, LatLngBounds.Builder builder) {
            this.markers = multiMarkers;
            this.builder = builder;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            if (markers.mMap != null) {
                // The map view's measured width and height are passed in, which is why this waits
                // for a layout pass; 300 is the padding in pixels kept around the bounds.
                markers.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        markers.findViewById(R.id.map).getWidth(), markers.findViewById(R.id.map).getHeight(), 300));
                // Removal only happens when the map exists, so layout passes before the map is
                // ready leave the listener registered for a later one.
                markers.mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        }
    }
