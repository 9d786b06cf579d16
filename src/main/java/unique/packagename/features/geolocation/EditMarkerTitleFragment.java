package unique.packagename.features.geolocation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;
import com.jalvatra.vippie2.R;

import unique.packagename.util.StringUtils;

/**
 * Fragment that allows to edit the title of the active marker.
 */
public class EditMarkerTitleFragment extends Fragment {
    private EditText editTitle;
    private ImageButton removeButton;
    Marker activeMarker;
    Fragment mFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so RemoveMarkerListener can pass this fragment to
        // MapActivity.toggleFragmentShowHide.
        mFragment = this;
        View view = inflater.inflate(R.layout.map_edittitle_fragment, container, false);
        editTitle = (EditText) view.findViewById(R.id.map_edittitle_edit);
        removeButton = (ImageButton) view.findViewById(R.id.map_edittitle_delete);
        // Listeners are built here, after the views exist; RemoveMarkerListener reads
        // getActivity() once, when it is constructed.
        setListeners();
        setTextWatcherTo(editTitle);
        return view;
    }

    /**
     * Sets listeners.
     */
    private void setListeners() {
        removeButton.setOnClickListener(new RemoveMarkerListener(this));
    }

    /**
     * Sets text watcher to edit text.
     *
     * @param editTitle Edit text to set watcher to.
     */
    private void setTextWatcherTo(EditText editTitle) {
        editTitle.addTextChangedListener(new TitleTextWatcher(this));
    }

    /**
     * Refresh marker's info window to make sure that the info window fits the updated marker title.
     *
     * @param marker To refresh info window to.
     */
    final void refreshMarkerInfoWindow(Marker marker) {
        // Only a window that is already open is refreshed, so typing never opens a hidden one;
        // hiding and showing again makes it fit the new title.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Sets currently active marker title which will be changed on text change.
     *
     * @param marker That is currently active.
     */
    public void setActiveMarker(Marker marker) {
        // The marker is assigned before the text is reset, so the watcher writes "" and then the
        // title back to this marker. A non-null marker needs onCreateView to have run; a null
        // marker leaves the text as is, and later edits are ignored.
        this.activeMarker = marker;
        if (marker != null) {
            String title = StringUtils.isNullOrEmpty(activeMarker.getTitle()) ? "" : activeMarker.getTitle();
            editTitle.setText("");
            // Appending after clearing leaves the cursor at the end of the title.
            editTitle.append(title);
        }
    }

    public Marker getActiveMarker() {
        return activeMarker;
    }

    public String getActiveText() {
        return activeMarker == null ? "" : activeMarker.getTitle();
    }

    // need that to show keyboard
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showKeyboardOnEditText();
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
        }
    }

    /**
     * toggleSoftInput toggles, so this opens the keyboard only while it is closed.
     */
    public void showKeyboardOnEditText() {
        editTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
