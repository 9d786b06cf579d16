/*
 * Copies each edit of the fragment's title field into the active marker's title while the user
 * types, redrawing the info window if it is open; with no active marker edits are ignored.
 */
package unique.packagename.features.geolocation;

import android.text.Editable;
import android.text.TextWatcher;

class TitleTextWatcher implements TextWatcher {
        final EditMarkerTitleFragment fragment;

        TitleTextWatcher(EditMarkerTitleFragment editMarkerTitleFragment) {
            this.fragment = editMarkerTitleFragment;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // setActiveMarker's clear-and-append also passes through here, writing an empty title
            // and then the full one back to the new marker.
            if (fragment.activeMarker != null) {
                fragment.activeMarker.setTitle(s.toString());
                if (fragment.activeMarker.isInfoWindowShown()) {
                    fragment.refreshMarkerInfoWindow(fragment.activeMarker);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
