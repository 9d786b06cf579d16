// Stand-in for com.google.android.gms.vision.Detector (old play-services-vision, not served): finds items in a frame
// and hands what it finds in the frames it receives to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

	public interface Processor<T> {
		void receiveDetections(SparseArray<T> detections);

		void release();
	}

	private Processor<T> processor;

	public abstract SparseArray<T> detect(Frame frame);


	public synchronized void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	public void receiveFrame(Frame frame) {
		SparseArray<T> found = detect(frame);
		Processor<T> p;
		synchronized (this) {
			p = processor;
		}
		if (p != null) {
			p.receiveDetections(found);
		}
	}

	public synchronized void release() {
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}
}
