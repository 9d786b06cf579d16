/*
 * Full-screen host for WallpaperGalleryFragment, opened by the wallpaper chooser for a result. It
 * shows the base frame layout and titles itself with the wallpaper gallery string.
 */
package unique.packagename.features.wallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;

public class WallpaperGalleryActivity extends VippieActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_frame);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace runs on every onCreate, so after recreation any restored fragment is swapped for
        // a new instance.
        transaction.replace(R.id.content_frame, new WallpaperGalleryFragment());
        transaction.commit();
    }

    @Override
    public String getName() {
        return getString(R.string.wallpaper_chooser_wallpaper_galery);
    }
}
