/*
 * Clips a loaded image to a mask drawable and draws a frame drawable over it. The result is a new
 * ARGB_8888 bitmap the same size as the input, and the input bitmap is only read from.
 */
package unique.packagename.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.jalvatra.vippie2.R;

public class HeartBitmapProcessor implements BitmapProcessor {

	private Context context;

	public HeartBitmapProcessor(Context context) {
		this.context = context;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_mask);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(canvasBitmap);
		drawable.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(false);
		// SRC_IN keeps source pixels only where the mask already drawn has alpha, scaled by that
		// alpha: a pixel under a fully transparent mask area ends up transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Source and destination rectangles match, so the image is copied pixel for pixel without
		// scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);

		canvas.drawBitmap(getBitmapHert(context, bitmap.getWidth(), bitmap.getHeight()), rect, rect,
				new Paint());

		return canvasBitmap;
	}

	private Bitmap getBitmapHert(Context context, int width, int height) {
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_frame);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

}
