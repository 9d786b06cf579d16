/*
 * Wraps the android.hardware.Camera API for video calls. enumerateConfigs opens each camera in
 * turn and lists every supported preview size and frame rate as CameraConfig entries.
 * findClosestConfig picks the entry nearest a wanted one, then openCamera and applyConfig open
 * that camera and set its preview format, size and rate. The rotation methods turn a display
 * rotation into camera angles, using the tablet flag read once at construction and the
 * navigation-bar setting read on every call.
 */
package com.jalvatra.media.video.camera;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.VippieApplication;

import java.util.ArrayList;
import java.util.List;

public class CameraApiLevel9 implements CameraApi {

	/**
	 * Read once in the constructor; getPreviewRotation uses it to add a 180 degree offset for
	 * front cameras.
	 */
	private boolean isTablet;
	
	@Override
	public List getConfigs() {
		// Each call reopens every camera to rebuild the list.
		List ret = enumerateConfigs();
		return ret;
	}

	
	public CameraApiLevel9() {
		isTablet = VippieApplication.getSettings().isTablet();
		Logger.error("VippieCameraApiL9: isTablet: " + isTablet);
	}
	
	@Override
	public CameraPreview createPreview(SurfaceView view, CameraConfig config) {
		// With no camera a NullCameraPreview is returned, so callers get a preview object either
		// way.
		if (getCameraCount() > 0) {
			return new SurfaceCameraPreview(view, this, config);
		} else {
			return new NullCameraPreview();
		}
	}

	@Override
	public void applyConfig(Camera camera, CameraConfig config) {
		Camera.Parameters parameters = camera.getParameters();
		// Size and rate should come from a supported combination, such as one from
		// enumerateConfigs; Camera.setParameters throws on values the device rejects.
		parameters.setPreviewFormat(getPreviewFormat());
		parameters.setPreviewSize(config.width, config.height);
		parameters.setPreviewFrameRate(config.frameRate);
		camera.setParameters(parameters);
	}
	
	@Override
	public Camera openCamera(CameraConfig config) {
		int cameraId = findFrontCamera(config.frontFacing);
		// The caller's config is updated to the id actually opened, e.g. a wanted id 1 becomes 0
		// when frontFacing is false or no front camera exists.
		if (cameraId != config.cameraId) {
			config.cameraId = cameraId;
		}
		return Camera.open(cameraId);
	}
	
	// returns the first front-facing camera when requested, otherwise camera 0
	private int findFrontCamera(boolean front) {
		if (front) {
			Camera.CameraInfo info = new Camera.CameraInfo();
		    int n = Camera.getNumberOfCameras();
		    for (int i = 0; i < n; i++) {
		        Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		            return i;
		        }
		    }
		}
		return 0;
	}
	
	@Override
	public boolean hasMultipleCameras() {
		return Camera.getNumberOfCameras() > 1;
	}
	
	protected int getPreviewFormat() {
		// Subclasses can override this to change the format that applyConfig sets.
		return PixelFormat.YCbCr_420_SP;
	}

	@Override
	public int getDisplayOrientation(int cameraId, int rotation) {
		int degrees = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Rotations other than the four Surface constants leave degrees at 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			boolean hasNavi = VippieApplication.getSettings().hasNavigationBar();
			// With a navigation bar, front cameras are turned a further half turn before the
			// mirror step.
			degrees = hasNavi ? degrees+180 : degrees;
			// For a front camera with orientation 270 at ROTATION_90 and no navigation bar: (270 +
			// 90) % 360 = 0, then (360 - 0) % 360 = 0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Adding 360 keeps the remainder non-negative, e.g. orientation 90 at ROTATION_270
			// gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		
		return result;
	}

	@Override
	public int getPreviewRotation(int cameraId, int rotation) {
		// Unlike getDisplayOrientation, rotation enters the arithmetic as given, with no mapping
		// from Surface constants.
		int result = rotation;
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			int offset = isTablet ? 180 : 0;
			// Math.abs folds negative remainders: orientation 270 and rotation 90 on a phone give
			// 180, and orientation 90 with rotation 270 gives abs(-180) = 180.
			result = Math.abs((info.orientation - rotation - offset) % 360);

			boolean hasNavi = VippieApplication.getSettings().hasNavigationBar();
			// Java's remainder keeps the sign, so here 180 becomes 0 and 90 becomes -90.
			result = hasNavi ? (result-180) % 360 : result;
		} else {	
			result = (rotation + info.orientation + 360) % 360;
		}

		return result;
	}

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public ArrayList enumerateConfigs() {
    	ArrayList vconf = new ArrayList();
        int nCameras = 0;
        
        // Any exception ends the scan, and the configs gathered before it are still returned.
        try {
            nCameras = getCameraCount();
            for (int i = 0; i < nCameras; ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                boolean hwFrontFacingCamera = 
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                
                // Each camera is opened only to read its parameters and is released once its
                // configs are collected.
                Camera cam = Camera.open(i);
                Camera.Parameters cameraParameters = cam.getParameters();
                List frameSizes = cameraParameters.getSupportedPreviewSizes();
                if (frameSizes != null) {
                    ArrayList frameSizesConfig = new ArrayList();
                    // Kept only when the device reports no frame-rate list; otherwise every size
                    // is repeated once per supported rate.
                    int frameRate = 10;

                    for (Object obj : frameSizes) {
                        Camera.Size r = ((Camera.Size)obj);
                        CameraConfig config = new CameraConfig(i,
                                hwFrontFacingCamera, r.width, r.height, frameRate, info.orientation);
                        frameSizesConfig.add(config);
                    }

                    List fps = cameraParameters.getSupportedPreviewFrameRates();
                    if (fps != null) {
                        // Output is grouped by size, then rate: two sizes with rates 15 and 30
                        // give four configs.
                        for (Object cfg : frameSizesConfig) {
                            CameraConfig config = (CameraConfig) cfg;
                            for (Object fpso : fps) {
                                frameRate = (Integer) fpso;

                                vconf.add(new CameraConfig(i, hwFrontFacingCamera, config.width, config.height,
                                        frameRate, config.orientation));
                            }
                        }
                    } else {
                        vconf.addAll(frameSizesConfig);
                    }
                }  // if frameSizes != null (i.e. any frame size found)
                cam.release();
            }  // for loop
        } catch (Exception e) {
        }
        
        return vconf;
    }

    @Override
    public CameraConfig findClosestConfig(List confs, CameraConfig want) {
    	// Returns want itself when confs is null or holds no config with the same facing.
    	if (confs != null) {
    		int count = confs.size();
    		// The best values start at zero, so bestDh starts at -want.height and the first config
    		// of the right facing with a positive height is always taken.
    		int maxWidth = 0, maxHeight = 0, maxFrameRate = 0;
    		int bestIdx = -1;

    		for (int i = 0; i < count; ++i) {
    			CameraConfig conf = (CameraConfig) confs.get(i);
    			if (conf.frontFacing == want.frontFacing) { // isFrontCam equal
    				int dw = conf.width - want.width;
    				int dh = conf.height - want.height;
    				int df = conf.frameRate - want.frameRate;
    				int bestDw = maxWidth - want.width;
    				int bestDh = maxHeight - want.height;
    				int bestDf = maxFrameRate - want.frameRate;
    				
                	// Height is judged first: a best below the target yields to any config at
                	// least as tall, and a best at or above it only to one still at or above the
                	// target but no taller. For want height 480, best 240 yields to 480, and 480
                	// then rejects 600.
                	if ((dh >= 0 && dh <= Math.abs(bestDh)) || (bestDh < 0 && dh >= bestDh)) {
                		// Equal heights go on to the same test on width; a different height
                		// replaces the best outright.
                		if (dh == bestDh) {
                			if ((dw >= 0 && dw <= Math.abs(bestDw)) || (bestDw < 0 && dw >= bestDw)) {
                				if (dw == bestDw && dh == bestDh) {
                					// At equal size, a best frame rate below the target is
                					// replaced by any higher one, and one above the target by any
                					// closer one that still meets it. An exact size at the same
                					// rate takes the index without moving the best values.
                					if ((df >= 0 && df <= bestDf) || (bestDf < 0 && df >= bestDf)) {
                						if (bestDf != df) {
                							maxWidth = conf.width;
                							maxHeight = conf.height;
                							maxFrameRate = conf.frameRate;
                							bestIdx = i;
                						} else if (conf.height == want.height && conf.width == want.width &&
                								(conf.frameRate >= want.frameRate)) {
                							bestIdx = i;
                						}
                					}
                				} else {
                					// Same height with a better width wins whatever its frame
                					// rate.
                					maxWidth = conf.width;
                					maxHeight = conf.height;
                					maxFrameRate = conf.frameRate;
                					bestIdx = i;
                				}
                			}
                		} else {
                			maxWidth = conf.width;
                			maxHeight = conf.height;
                			maxFrameRate = conf.frameRate;
                			bestIdx = i;
                		}
                	}
    			}
    		}

    		if (bestIdx >= 0) {
    			return (CameraConfig) confs.get(bestIdx);
    		}
    	}

    	return want;
    }
}
