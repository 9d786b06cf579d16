// Replacement for com.android.camera.CropImageActivity (the gallery's crop-image code, not served). It shows the
// image of the intent's data Uri with Save and Cancel; Save cuts the largest centred part of the aspect
// aspectX:aspectY (the whole image without one), scales it to outputX x outputY when they are given, writes it as
// JPEG to the "output" Uri (MediaStore.EXTRA_OUTPUT) and returns that Uri as the result's data; without an output
// Uri the bitmap comes back in the "data" extra. Written for this project from its callers.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
	private static final String TAG = "CropImage";

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getData();
		mBitmap = source == null ? null : load(source);
		if (mBitmap == null) {
			Log.e(TAG, "Cannot load image " + source);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(mBitmap);
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText(android.R.string.ok);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private Bitmap load(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + uri, e);
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, "Cannot read " + uri, e);
			return null;
		}
	}

	void onSaveClicked() {
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		Bitmap cropped = crop(mBitmap, extras.getInt("aspectX"), extras.getInt("aspectY"));
		int outputX = extras.getInt("outputX");
		int outputY = extras.getInt("outputY");
		if (outputX > 0 && outputY > 0 && (cropped.getWidth() != outputX || cropped.getHeight() != outputY)) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		Uri output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		Intent result = new Intent();
		if (output != null) {
			try {
				OutputStream out = getContentResolver().openOutputStream(output);
				try {
					cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot write " + output, e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			result.setData(output);
		} else {
			result.putExtra("data", cropped);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** The largest centred part of the bitmap with the aspect aspectX:aspectY; the bitmap itself without one. */
	static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (aspectX <= 0 || aspectY <= 0) {
			return bitmap;
		}
		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		if (cropWidth == width && cropHeight == height) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
				cropHeight);
	}
}
