package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image whose corners are rounded by painting the area outside a rounded rectangle in the
 * colour of the row behind it.
 */
public class RoundedImageView extends ImageView {

	private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCornerPath = new Path();
	private final RectF mRect = new RectF();
	private float mRadius;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * colorResId is the colour resource of the background around the image, radius is in pixels.
	 */
	public void setRoundedCorners(int colorResId, int radius) {
		mCornerPaint.setColor(getResources().getColor(colorResId));
		mRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRadius > 0) {
			mRect.set(0, 0, getWidth(), getHeight());
			mCornerPath.reset();
			mCornerPath.setFillType(Path.FillType.EVEN_ODD);
			mCornerPath.addRect(mRect, Path.Direction.CW);
			mCornerPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
			canvas.drawPath(mCornerPath, mCornerPaint);
		}
	}
}
