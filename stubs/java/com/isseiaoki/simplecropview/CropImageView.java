// Replacement for com.isseiaoki.simplecropview.CropImageView (not served in the version the code needs): an
// ImageView with a crop frame over its bitmap. While cropping is enabled the frame is drawn and can be dragged
// (a corner resizes it, inside moves it); getCroppedBitmap cuts the framed part out of the bitmap.
// Written for this project from its callers.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	public enum CropMode {
		/**
		 * Only the free mode exists here; the library's CropMode also offers fixed ratios and
		 * circle modes.
		 */
		RATIO_FREE
	}

	private static final float MIN_SIZE = 16;
	private static final float TOUCH_SLOP = 48;

	private final Paint framePaint = new Paint();
	private final Paint shadePaint = new Paint();
	private Bitmap bitmap;
	/** The frame, in bitmap pixels. */
	private final RectF frame = new RectF();
	private boolean cropEnabled = true;
	private CropMode cropMode = CropMode.RATIO_FREE;
	private int dragCorner = -1;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		shadePaint.setColor(0x88000000);
	}

	public void setCropEnabled(boolean enabled) {
		cropEnabled = enabled;
		invalidate();
	}

	public boolean getCropEnabled() {
		return cropEnabled;
	}

	public void setCropMode(CropMode mode) {
		// The mode is stored but never read here, so the frame stays free-form whatever mode is
		// set.
		cropMode = mode;
		resetFrame();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		resetFrame();
	}

	/** The part of the bitmap inside the frame; null when there is no bitmap. */
	public Bitmap getCroppedBitmap() {
		if (bitmap == null) {
			return null;
		}
		int left = Math.max(0, Math.round(frame.left));
		int top = Math.max(0, Math.round(frame.top));
		int width = Math.min(bitmap.getWidth() - left, Math.round(frame.width()));
		int height = Math.min(bitmap.getHeight() - top, Math.round(frame.height()));
		if (width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, left, top, width, height);
	}

	private void resetFrame() {
		if (bitmap != null) {
			frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		} else {
			frame.setEmpty();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!cropEnabled || bitmap == null) {
			return;
		}
		RectF shown = new RectF();
		getImageMatrix().mapRect(shown, frame);
		shown.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(0, 0, getWidth(), shown.top, shadePaint);
		canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), shadePaint);
		canvas.drawRect(0, shown.top, shown.left, shown.bottom, shadePaint);
		canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, shadePaint);
		// Only the shade and the frame outline are drawn here; the library also draws corner
		// handles and guide lines.
		canvas.drawRect(shown, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!cropEnabled || bitmap == null) {
			return super.onTouchEvent(event);
		}
		float[] p = toBitmap(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragCorner = cornerAt(p[0], p[1]);
			lastX = p[0];
			lastY = p[1];
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			drag(p[0] - lastX, p[1] - lastY);
			lastX = p[0];
			lastY = p[1];
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragCorner = -1;
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		default:
			return true;
		}
	}

	/** 0..3 for the corner (top-left, top-right, bottom-left, bottom-right) near the point, 4 inside, -1 outside. */
	private int cornerAt(float x, float y) {
		float slop = TOUCH_SLOP * bitmap.getWidth() / Math.max(1, getWidth());
		float[][] corners = { { frame.left, frame.top }, { frame.right, frame.top }, { frame.left, frame.bottom },
				{ frame.right, frame.bottom } };
		for (int i = 0; i < 4; i++) {
			if (Math.abs(corners[i][0] - x) <= slop && Math.abs(corners[i][1] - y) <= slop) {
				return i;
			}
		}
		return frame.contains(x, y) ? 4 : -1;
	}

	private void drag(float dx, float dy) {
		float w = bitmap.getWidth(), h = bitmap.getHeight();
		if (dragCorner == 4) {
			dx = Math.max(-frame.left, Math.min(dx, w - frame.right));
			dy = Math.max(-frame.top, Math.min(dy, h - frame.bottom));
			frame.offset(dx, dy);
			return;
		}
		if (dragCorner == 0 || dragCorner == 2) {
			frame.left = Math.max(0, Math.min(frame.left + dx, frame.right - MIN_SIZE));
		}
		if (dragCorner == 1 || dragCorner == 3) {
			frame.right = Math.min(w, Math.max(frame.right + dx, frame.left + MIN_SIZE));
		}
		if (dragCorner == 0 || dragCorner == 1) {
			frame.top = Math.max(0, Math.min(frame.top + dy, frame.bottom - MIN_SIZE));
		}
		if (dragCorner == 2 || dragCorner == 3) {
			frame.bottom = Math.min(h, Math.max(frame.bottom + dy, frame.top + MIN_SIZE));
		}
	}

	private float[] toBitmap(float x, float y) {
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		float[] p = { x - getPaddingLeft(), y - getPaddingTop() };
		inverse.mapPoints(p);
		return p;
	}
}
