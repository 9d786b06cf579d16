/*
 * Owns a media backend created from the application context, and configures it when its session
 * fires onSessionClosed, which AbstractSipManager sends from notifyRegistered. At that point it
 * pushes the network type and the saved video size, frame rate, bit rate and camera choice into
 * the backend's audio and video engines. attach must run before detach, because detach
 * dereferences the stored session. The remaining methods forward renderer, preview and camera
 * calls to the video engine.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.google.analytics.tracking.android.Log;
import com.jalvatra.media.MediaBackend;
import com.jalvatra.media.MediaBackendFactory;
import com.jalvatra.media.video.render.VideoRenderListener;
import com.jalvatra.settings.AppSettings;
import com.jalvatra.settings.VideoSettings;
import com.jalvatra.vippie2.VippieApplication;

/**
 * Abstract base for the SIP media controller; configures the media backend
 * when the session reports its state.
 */
public abstract class AbstractSipMediaManager implements SessionListener, VideoController {

    protected SipSession sipManager;

    protected MediaBackend mediaBackend;

    public AbstractSipMediaManager() {
        mediaBackend = MediaBackendFactory.create(VippieApplication.getAppContext());
    }

    @Override
    public void onSessionCreated(SipSession m) {
    }

    @Override
    public void onSessionClosed(SipSession m) {
        // Read once and passed to both engines, so audio and video work from the same link type.
        boolean isWifi = VippieApplication.isWifiConnected();
        
        mediaBackend.getAudioEngine().setInternetConnectionInfo(isWifi);

        AppSettings settings = VippieApplication.getSettings();
        // camera setting 2 selects the front camera
        boolean useFrontCamera = (settings.getCameraFacing() == 2);

        VideoSettings vs = settings.getVideoSize();

        int framePerSecond = settings.getFrameRate();
        int bitRate = settings.getBitRate();
        
        // Width and height come from the saved VideoSettings; frame rate and bit rate are read as
        // separate settings.
        mediaBackend.getVideoEngine().setVideoSettings(vs.width, vs.height, framePerSecond, bitRate);
        mediaBackend.getVideoEngine().setDefaultCamera(useFrontCamera);
        mediaBackend.getVideoEngine().setDefaultDeviceOrientation(true);
        
        mediaBackend.getVideoEngine().setInternetConnectionType(isWifi);
    }

    @Override
    public void onSessionConnected(SipSession m) {
    }

    @Override
    public void onSessionDisconnected(SipSession m) {
    }

    @Override
    public void onSessionError(SipSession m, int r, int l, String s) {
    }

    /**
     * Attach this state to the given manager.
     * 
     * @param m
     */
    protected void attach(SipSession m) {
        this.sipManager = m;
        // Registers for session callbacks; without this, onSessionClosed never runs and the
        // backend keeps its defaults.
        this.sipManager.addListener(this);
    }

    /**
     * Detach from sip manager.
     */
    protected void detach() {
        this.sipManager.removeListener(this);
        this.sipManager = null;
    }

    @Override
    public void setVideoRenderer(VideoRenderListener listener) {
        // The null branch only logs; mediaBackend is assigned in the constructor.
        if (mediaBackend != null) {
            mediaBackend.getVideoEngine().setVideoRenderListener(listener);
        } else {
            Log.w("AbstractSipMediaManager error setting VideoRendererListener, mMediaBackend is null");
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surface) {
        if (mediaBackend != null) {
            mediaBackend.getVideoEngine().setCameraPreview(surface);
        } else {
            Log.w("AbstractSipMediaManager error setting CameraPreview, mMediaBackend is null");
        }
    }
    
    @Override
    public void release() {
        // Switches the camera through the video engine.
        mediaBackend.getVideoEngine().switchCamera();
    }
    
    @Override
    public boolean isVideoRunning() {
        return mediaBackend.getVideoEngine().isCameraSwitchAvailable();
    }
}
