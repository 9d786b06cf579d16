package unique.packagename.features.geolocation;

import android.text.Editable;
import android.text.TextWatcher;

class TitleTextWatcher implements TextWatcher {
        final EditMarkerTitleFragment fragment;

        TitleTextWatcher(EditMarkerTitleFragment editMarkerTitleFragment) {
            this.fragment = editMarkerTitleFragment;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Copies the whole new text into the marker title on every change, including "" when
            // the field is cleared; does nothing while no marker is active.
            if (fragment.activeMarker != null) {
                fragment.activeMarker.setTitle(charSequence.toString());
                if (fragment.activeMarker.isInfoWindowShown()) {
                    fragment.refreshMarkerInfoWindow(fragment.activeMarker);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
