/*
 * Video player using the authenticated data source: the MediaPlayer draws into a SurfaceView's
 * surface. Once preparation finishes, the view's layout params are resized to keep the video's
 * aspect ratio within the view's current size. withSurfaceView must be called before preparation
 * completes, because handleAspect reads the stored view.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

@Deprecated
public class VideoPlayerVippieAuth extends AudioPlayerVippieAuth {
    private SurfaceView surfaceView;

    public VideoPlayerVippieAuth(Activity activity) {
        super(activity);
    }

    public VideoPlayerVippieAuth withSurfaceView(SurfaceView surfaceView) {
        mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
        this.surfaceView = surfaceView;
        return this;
    }

    @Override
    protected void onMpPrepared() {
        super.onMpPrepared();
        handleAspect();
    }

    /**
     * k and l are the width and height scale factors, and the smaller one decides. For example, a
     * 1080x1920 view and a 1280x720 video give k=0.84375 and l≈2.67, so the width is 1080 and the
     * height is 1080/1.778, about 607.
     */
    private void handleAspect() {
        final int canvasWidth = surfaceView.getWidth();
        final int canvasHeight = surfaceView.getHeight();

        final float videoWidth = mediaPlayer.getVideoWidth();
        final float videoHeight = mediaPlayer.getVideoHeight();
        final float videoProportion = videoWidth / videoHeight;

        final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        final float k = canvasWidth / videoWidth;
        final float l = canvasHeight / videoHeight;
        if (k > l) {
            lp.height = canvasHeight;
            lp.width = (int) (canvasHeight * videoProportion);
        } else {
            lp.width = canvasWidth;
            lp.height = (int) (canvasWidth / videoProportion);
        }
        surfaceView.setLayoutParams(lp);
    }
}
