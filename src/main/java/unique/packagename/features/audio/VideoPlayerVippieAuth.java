/*
 * Plays video onto a SurfaceView and, once the media is prepared, resizes that view to keep the
 * video's aspect ratio; withSurfaceView must be called before preparation.
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.view.SurfaceView;

public class VideoPlayerVippieAuth extends AudioPlayerVippieAuth {

	private SurfaceView surfaceView;

	public VideoPlayerVippieAuth(Activity activity) {
		super(activity);		
	}

	public VideoPlayerVippieAuth withSurfaceView(SurfaceView videoView) {
		mediaPlayer.setSurface(videoView.getHolder().getSurface());
		this.surfaceView = videoView;
		return this;
	}

	@Override
	protected void onMpPrepared() {
		super.onMpPrepared();
		handleAspect();
	}

	/**
	 * Example: a 1080x1920 surface (0.5625) with 1280x720 video (1.78) keeps width 1080 and sets
	 * height 1080/1.78, about 607; a wider surface keeps its height and scales width.
	 */
	private void handleAspect() {

		// adjust the aspect ratio of surface view
		int screenheight = surfaceView.getHeight();
		int screenwidth = surfaceView.getWidth();
		int vh = mediaPlayer.getVideoHeight();
		int vw = mediaPlayer.getVideoWidth();
		float videoproportion = (float) vw / (float) vh;
		float screenproportion = (float) screenwidth / (float) screenheight;

		android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (screenproportion > videoproportion) {
			lp.width = (int) (screenheight * videoproportion);
			lp.height = screenheight;
		} else {
			lp.width = screenwidth;
			lp.height = (int) (screenwidth / videoproportion);
		}
		surfaceView.setLayoutParams(lp);

	}

}
