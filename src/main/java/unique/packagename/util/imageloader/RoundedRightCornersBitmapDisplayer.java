/*
 * Draws the loaded bitmap through a rounded-rectangle path whose right-hand corners alone are
 * curved by the constructor's radius, then hands the new bitmap to the target view.
 */
package unique.packagename.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the image with its right-hand corners rounded by the given radius.
 */
public class RoundedRightCornersBitmapDisplayer implements BitmapDisplayer {

	private final int mCornerRadius;

	public RoundedRightCornersBitmapDisplayer(int cornerRadius) {
		mCornerRadius = cornerRadius;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// The copy is ARGB_8888 and starts transparent, so the pixels cut away at the right
		// corners stay see-through.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The path's rectangle matches the bitmap's size, so the shader paints each source pixel
		// at its own place and CLAMP never has to extend the edges.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = mCornerRadius;
		Path path = new Path();
		// The eight values are x/y radius pairs for top-left, top-right, bottom-right and
		// bottom-left in turn, so only the two right corners are rounded.
		path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new float[] { 0, 0, r, r, r, r, 0, 0 }, Path.Direction.CW);
		new Canvas(result).drawPath(path, paint);
		imageAware.setImageBitmap(result);
	}
}
