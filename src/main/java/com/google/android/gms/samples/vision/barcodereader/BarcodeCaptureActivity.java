/*
 * Builds a full-screen camera preview with the caller's info text along the bottom, runs a Mobile
 * Vision barcode detector on the camera frames and finishes with the first barcode found. The
 * camera source exists only once the camera permission is held, either at creation or after the
 * permission dialog grants it. Every start goes through startCameraSource, which does nothing
 * while the source is null. The preview surface may appear after onResume has already started the
 * camera, so surfaceCreated restarts the source on that surface. A refused permission cancels the
 * activity, and a successful read returns RESULT_OK.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Shows the camera preview with the caller's info text and returns the first barcode the detector
 * reads (extra "Barcode", RESULT_OK). Without the camera permission it asks for it first.
 */
public class BarcodeCaptureActivity extends Activity {
	private static final String TAG = "Barcode-reader";
	/**
	 * Request code for the camera permission dialog; onRequestPermissionsResult hands any other
	 * code to the superclass.
	 */
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	/**
	 * Null until the permission is held, and again after a failed start, so every use checks it
	 * first.
	 */
	private CameraSource mCameraSource;
	/**
	 * Set on the UI thread by the first delivery, so later detections that arrive before finish
	 * takes effect add no second result.
	 */
	private boolean mDelivered;
	private SurfaceView mSurfaceView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; startCameraSource draws the preview on the
	 * surface only while this is true, and otherwise starts the camera with no preview.
	 */
	private boolean mSurfaceAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceAvailable = true;
				if (mCameraSource != null) {
					// started without a preview before the surface existed: start again on it
					mCameraSource.stop();
				}
				startCameraSource();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceAvailable = false;
			}
		});
		root.addView(mSurfaceView);
		TextView info = new TextView(this);
		info.setText(getIntent().getStringExtra(BarcodeHelper.EXTRA_INFO));
		root.addView(info, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		// The source is built here only when the permission is already granted; onResume then
		// starts it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			// Until onRequestPermissionsResult runs, the source stays null and onResume starts
			// nothing.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, RC_HANDLE_CAMERA_PERM);
		}
	}

	private void createCameraSource() {
		// Both extras default to false when the caller set none, which gives all formats and no
		// autofocus.
		boolean qrOnly = getIntent().getBooleanExtra(BarcodeHelper.EXTRA_QR_ONLY, false);
		BarcodeDetector detector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(qrOnly ? Barcode.QR_CODE : Barcode.ALL_FORMATS).build();
		detector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void receiveDetections(SparseArray<Barcode> detections) {
				// Only the first entry of a frame's detections is used, and an empty frame
				// delivers nothing.
				if (detections.size() > 0) {
					deliver(detections.valueAt(0));
				}
			}

			@Override
			public void release() {
			}
		});
		mCameraSource = new CameraSource.Builder(this, detector)
				.setAutoFocusEnabled(getIntent().getBooleanExtra(BarcodeHelper.EXTRA_AUTO_FOCUS, false)).build();
	}

	final void deliver(final Barcode barcode) {
		// Detections arrive off the UI thread; posting keeps the flag check and the result on one
		// thread so that two detections cannot both pass the check.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDelivered) {
					return;
				}
				mDelivered = true;
				Intent data = new Intent();
				data.putExtra(BarcodeHelper.EXTRA_BARCODE, barcode);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty grantResults array, as from an interrupted request, counts as refused.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// onResume may already have run with no source, so the new source is started here
			// directly.
			createCameraSource();
			startCameraSource();
		} else {
			// The caller gets RESULT_CANCELED with no data, which BarcodeHelper.handleResult
			// reports as handled with no barcode.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startCameraSource();
	}

	private void startCameraSource() {
		if (mCameraSource == null) {
			return;
		}
		try {
			if (mSurfaceAvailable) {
				mCameraSource.start(mSurfaceView.getHolder());
			} else {
				mCameraSource.start();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to start camera source.", e);
			// With the source dropped, every later start returns at once until the activity is
			// created again.
			mCameraSource.release();
			mCameraSource = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCameraSource != null) {
			// Stopping frees the camera while the activity is paused; onResume starts it again.
			mCameraSource.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCameraSource != null) {
			mCameraSource.release();
		}
	}
}
