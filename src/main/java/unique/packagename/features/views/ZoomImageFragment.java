/*
 * Shows one image full-screen with pinch and double-tap zoom. getInstance stores the image Uri in
 * the fragment arguments so it survives recreation. onCreateView reads the Uri back, sets the
 * ImageViewTouch to fit the screen with quick scaling, then calls loadImage. loadImage passes the
 * Uri string to AppImageLoader with its big-photo options.
 */
package unique.packagename.features.views;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.vippie2.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import unique.packagename.util.imageloader.AppImageLoader;

public class ZoomImageFragment extends Fragment {
    public static final String URI_KEY = "uri";

    protected ImageViewTouch mImage;
    private Uri uri;

    public static ZoomImageFragment getInstance(Uri uri) {
        ZoomImageFragment fragment = new ZoomImageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(URI_KEY, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the fragment having been built through getInstance; otherwise getArguments()
        // returns null.
        uri = getArguments().getParcelable(URI_KEY);
        View v = inflater.inflate(R.layout.image_zoom_fragment, container, false);

        mImage = (ImageViewTouch) v.findViewById(R.id.image);
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mImage.setQuickScaleEnabled(true);

        // Must run after both uri and mImage are assigned above, because loadImage reads both.
        loadImage();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected void loadImage() {
        AppImageLoader
                .getInstance()
                .displayImage(uri.toString(), mImage, AppImageLoader.OPTIONS_BIG_PHOTO);
    }
}
