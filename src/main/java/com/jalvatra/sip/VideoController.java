package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.VideoRenderListener;

/**
 * Controls camera capture, preview, rendering and per-call video. Its operations start, update,
 * pause, resume, stop, hide, mute and unmute a call's video, and it can report whether video is
 * active or running.
 */
public interface VideoController {

	public boolean isCameraSupported(int id);
    
	public void setCameraEnabled(int id, boolean enable);
    	
	public void setSurfaceView(SurfaceView surface);
		
	public void startCapture();
	
	public void stopCapture();
	
	public void setVideoRenderer(VideoRenderListener renderer);

	public void setPreviewEnabled(boolean enable);
	
	public void switchCamera2();
	
	public void release();
	
	public void reconnectVideo();
	
	public boolean isVideoActive();

	public void startVideo(Call call);
	
	public void updateVideo(Call call);

	public boolean isVideoRunning();

	public void pauseVideo(Call call);

	public void resumeVideo(Call call);

	public void stopVideo(Call call);

	public void stopSending();

	public void hideVideo(Call call);

	public void muteVideo(Call call);

	public void unmuteVideo(Call call);
}
