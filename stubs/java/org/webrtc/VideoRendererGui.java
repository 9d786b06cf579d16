// Stand-in for org.webrtc.VideoRendererGui (custom WebRTC build, not served): keeps the layout of each
// renderer on the GL view (percentages of the view) and runs the view's ready callback; it draws nothing.
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VideoRendererGui {

	/** One renderer's place on the view. */
	static class Renderer implements VideoRenderer.Callbacks {
		int x, y, width, height;
		RendererCommon.ScalingType scalingType;
		boolean mirror;
		RendererCommon.RendererEvents events;
	}

	private static GLSurfaceView view;
	private static final List<Renderer> renderers = new ArrayList<Renderer>();

	/** The view has no GL surface here: the ready callback runs once the view's thread takes it. */
	public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
		view = surface;
		if (eglContextReadyCallback != null) {
			surface.post(eglContextReadyCallback);
		}
	}

	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
				|| x + width > 100 || y + height > 100) {
			throw new RuntimeException("Incorrect window parameters.");
		}
		Renderer renderer = new Renderer();
		renderers.add(renderer);
		update(renderer, x, y, width, height, scalingType, mirror);
		return renderer;
	}

	public static synchronized void update(VideoRenderer.Callbacks callbacks, int x, int y, int width,
			int height, RendererCommon.ScalingType scalingType, boolean mirror) {
		if (callbacks instanceof Renderer) {
			Renderer r = (Renderer) callbacks;
			r.x = x;
			r.y = y;
			r.width = width;
			r.height = height;
			r.scalingType = scalingType;
			r.mirror = mirror;
		}
	}

	public static synchronized void setRendererEvents(VideoRenderer.Callbacks callbacks,
			RendererCommon.RendererEvents events) {
		if (callbacks instanceof Renderer) {
			((Renderer) callbacks).events = events;
		}
	}

	/** No EGL context exists without a GL surface. */
	public static EGLContext getEGLContext() {
		return null;
	}

	public static synchronized void dispose() {
		renderers.clear();
		view = null;
	}
}
