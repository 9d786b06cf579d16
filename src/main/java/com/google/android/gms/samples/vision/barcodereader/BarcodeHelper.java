/*
 * Packs the builder's three options into extras for BarcodeCaptureActivity and starts it for a
 * result from the builder's fragment. The extra keys are shared with the activity, which reads the
 * options and writes the barcode back under EXTRA_BARCODE. handleResult then turns the codes and
 * data that reach the fragment into a BarcodeWrapper.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Starts BarcodeCaptureActivity for a result from a fragment and reads that result back.
 */
public class BarcodeHelper {

	/**
	 * Request code that ties the result to this capture; handleResult ignores any other code.
	 */
	static final int RC_BARCODE_CAPTURE = 9001;
	static final String EXTRA_AUTO_FOCUS = "AutoFocus";
	static final String EXTRA_QR_ONLY = "QROnly";
	static final String EXTRA_INFO = "Info";
	static final String EXTRA_BARCODE = "Barcode";

	private final Builder mBuilder;

	BarcodeHelper(Builder builder) {
		mBuilder = builder;
	}

	public void startBarCodeForResult() {
		// The fragment's activity is the intent's context, so the fragment must be attached when
		// this runs.
		Intent intent = new Intent(mBuilder.mFragment.getActivity(), BarcodeCaptureActivity.class);
		intent.putExtra(EXTRA_AUTO_FOCUS, mBuilder.mAutoFocus);
		intent.putExtra(EXTRA_QR_ONLY, mBuilder.mQrOnly);
		intent.putExtra(EXTRA_INFO, mBuilder.mInfo);
		mBuilder.mFragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
	}

	/**
	 * A result of another request is not handled; a cancelled capture is handled and has no barcode.
	 */
	public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_BARCODE_CAPTURE) {
			return new BarcodeWrapper(false, null);
		}
		Barcode barcode = null;
		// RESULT_OK with no data still gives a handled wrapper without a barcode.
		if (resultCode == Activity.RESULT_OK && data != null) {
			barcode = data.getParcelableExtra(EXTRA_BARCODE);
		}
		return new BarcodeWrapper(true, barcode);
	}

	/**
	 * Options default to false and null until set, and each with-method returns the builder so
	 * calls can be chained.
	 */
	public static class Builder {
		final Fragment mFragment;
		boolean mAutoFocus;
		boolean mQrOnly;
		String mInfo;

		public Builder(Fragment fragment) {
			mFragment = fragment;
		}

		public Builder withAutoFocus(boolean autoFocus) {
			mAutoFocus = autoFocus;
			return this;
		}

		public Builder withQROnly(boolean qrOnly) {
			mQrOnly = qrOnly;
			return this;
		}

		public Builder withInfo(String info) {
			mInfo = info;
			return this;
		}

		public BarcodeHelper build() {
			return new BarcodeHelper(this);
		}
	}

	public static class BarcodeWrapper {
		/**
		 * False only for a result that carries another request code.
		 */
		private final boolean mHandled;
		private final Barcode mBarcode;

		BarcodeWrapper(boolean handled, Barcode barcode) {
			mHandled = handled;
			mBarcode = barcode;
		}

		public boolean isHandled() {
			return mHandled;
		}

		public boolean hasBarcode() {
			return mBarcode != null;
		}

		public Barcode getBarcode() {
			return mBarcode;
		}
	}
}
