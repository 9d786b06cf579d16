/*
 * Builds one square image per entry of EmotIcons.ENTRIES at construction, in list order, with the
 * entry's text as its content description. A tap forwards that entry to whatever listener is set
 * at the time; taps are dropped while none is set. Orientation is left to LinearLayout's default
 * or to a subclass.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unique.packagename.messages.EmotIcons;

/**
 * A row of the emoticons; a tap on one hands its entry to the listener.
 */
public class EmotIconsPicker extends LinearLayout {

	public interface IEmotIconPickedListener {
		void onEmotIconPicked(EmotIcons.Entry entry);
	}

	private IEmotIconPickedListener mListener;

	public EmotIconsPicker(Context context) {
		super(context);
		init();
	}

	public EmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 40 dp in pixels; for example a density of 2.0 gives 80 by 80 px icons.
		int size = Math.round(40 * getResources().getDisplayMetrics().density);
		for (final EmotIcons.Entry entry : EmotIcons.ENTRIES) {
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(entry.drawableId());
			icon.setContentDescription(entry.emotString());
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so one set after construction still
					// receives the taps.
					if (mListener != null) {
						mListener.onEmotIconPicked(entry);
					}
				}
			});
			addView(icon, new LayoutParams(size, size));
		}
	}

	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mListener = listener;
	}
}
