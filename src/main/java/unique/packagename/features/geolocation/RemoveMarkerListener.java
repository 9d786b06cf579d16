/*
 * Handles the delete button of EditMarkerTitleFragment: it removes the active marker from the map
 * and, when the host is a MapActivity, hides the fragment and drops the marker from that
 * activity's list, then clears the active marker.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.view.View;

class RemoveMarkerListener implements View.OnClickListener {

        final EditMarkerTitleFragment fragment;
        Activity activity;

        RemoveMarkerListener(EditMarkerTitleFragment editMarkerTitleFragment) {
            this.fragment = editMarkerTitleFragment;
            // The listener is built in onCreateView, when the fragment is already attached, so its
            // activity is available here.
            activity = fragment.getActivity();
        }

        @Override
        public void onClick(View view) {
            if (fragment.activeMarker != null) {
                fragment.activeMarker.remove();
                if (activity instanceof MapActivity) {
                    MapActivity mapActivity = ((MapActivity) activity);
                    mapActivity.toggleFragmentShowHide(fragment.mFragment, 0);
                    mapActivity.removeMarkerFromList(fragment.activeMarker);
                }
                fragment.activeMarker = null;
            }
        }
    }
