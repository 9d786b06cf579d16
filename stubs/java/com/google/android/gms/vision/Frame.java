// Stand-in for com.google.android.gms.vision.Frame (old play-services-vision, not served): one camera frame, its
// luminance plane (the Y plane of an NV21 picture) with its size.
package com.google.android.gms.vision;

public class Frame {
	private final byte[] luminance;
	private final int width;
	private final int height;

	public Frame(byte[] luminance, int width, int height) {
		this.luminance = luminance;
		this.width = width;
		this.height = height;
	}

	public byte[] getLuminance() {
		return luminance;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
