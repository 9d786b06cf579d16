/*
 * ImageViewer variant launched with the same EXTRA_URI extra that shows the Uri in a
 * SimpleVideoPlayerFragment instead of a zoomable image, keeping the parent's toolbar, menu and
 * closing behaviour.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class VideoViewer extends ImageViewer {


    public static Intent newInstance (Context context, Uri uri) {
        Intent intent = new Intent(context, VideoViewer.class);
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_URI, uri);
        intent.putExtras(b);

        return intent;
    }



    @Override
    protected Fragment getFragment(Uri uri) {
        return SimpleVideoPlayerFragment.getInstance(uri);
    }
}
