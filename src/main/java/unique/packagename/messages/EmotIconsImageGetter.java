package unique.packagename.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives Html.fromHtml the picture of each emoticon that MessageHtmlFormater wrote as an img tag,
 * sized to the text line. An unknown source gets no picture.
 */
public class EmotIconsImageGetter implements Html.ImageGetter {

	private final Context mContext;
	private final int mSize;

	public EmotIconsImageGetter(Context context) {
		mContext = context;
		mSize = Math.round(20 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public Drawable getDrawable(String source) {
		EmotIcons.Entry entry = EmotIcons.get(source);
		if (entry == null) {
			return null;
		}
		Drawable drawable = mContext.getResources().getDrawable(entry.drawableId());
		drawable.setBounds(0, 0, mSize, mSize);
		return drawable;
	}
}
