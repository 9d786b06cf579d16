// Stand-in for com.google.android.gms.vision.CameraSource (old play-services-vision, not served). The camera is the
// host's part: this one films a still image, the file named by the system property "stubs.camera.image" (read
// with javax.imageio), and while started hands its luminance to the detector as a frame every 100 ms. Without an
// image it delivers no frames.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
	public static final String IMAGE_PROPERTY = "stubs.camera.image";
	private static final long FRAME_INTERVAL_MS = 100;

	public static class Builder {
		private final Detector<?> detector;
		private boolean autoFocus;

		public Builder(Context context, Detector<?> detector) {
			this.detector = detector;
		}

		public Builder setAutoFocusEnabled(boolean enabled) {
			autoFocus = enabled;
			return this;
		}

		public CameraSource build() {
			return new CameraSource(detector, autoFocus);
		}
	}

	private final Detector<?> detector;
	final boolean autoFocus;
	private Thread thread;

	CameraSource(Detector<?> detector, boolean autoFocus) {
		this.detector = detector;
		this.autoFocus = autoFocus;
	}

	// The preview on the holder is the host's part: nothing is drawn on it here.
	public CameraSource start(SurfaceHolder holder) throws IOException {
		return start();
	}

	public synchronized CameraSource start() throws IOException {
		if (thread != null) {
			return this;
		}
		String path = System.getProperty(IMAGE_PROPERTY);
		final Frame frame = path == null ? null : readFrame(new File(path));
		thread = new Thread("CameraSource") {
			@Override
			public void run() {
				while (frame != null && !isInterrupted()) {
					detector.receiveFrame(frame);
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public void release() {
		stop();
		detector.release();
	}

	/** Y = 0.299 R + 0.587 G + 0.114 B for each pixel, row by row. */
	static Frame readFrame(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("not an image: " + file);
		}
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] y = new byte[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int rgb = image.getRGB(col, row);
				int lum = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
				y[row * w + col] = (byte) lum;
			}
		}
		return new Frame(y, w, h);
	}
}
