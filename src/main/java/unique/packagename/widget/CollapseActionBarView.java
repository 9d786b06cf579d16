package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The large header over a contact's card that collapses into the toolbar: the title, a presence
 * icon beside the subtitle and a quoted status line. It hides its own back arrow and avatar, which
 * the card shows elsewhere.
 */
public class CollapseActionBarView extends ActionBarView {

	private ImageView presenceIcon;
	private TextView status;

	public CollapseActionBarView(Context context) {
		super(context);
		init();
	}

	public CollapseActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CollapseActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CollapseActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	protected void init() {
		super.init();
		backBtn.setVisibility(GONE);
		avatar.setVisibility(GONE);

		presenceIcon = new ImageView(getContext());
		presenceIcon.setVisibility(GONE);
		addView(presenceIcon, 0, new LayoutParams(dp(16), dp(16)));

		status = new TextView(getContext());
		status.setTextColor(Color.WHITE);
		status.setVisibility(GONE);
		((android.view.ViewGroup) title.getParent()).addView(status);
	}

	public void bindTitle(String text) {
		bindTittle(text);
	}

	public void bindStatus(String text) {
		status.setText(text);
		status.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	public void bindPresenceIcon(int drawableId) {
		presenceIcon.setImageResource(drawableId);
		presenceIcon.setVisibility(VISIBLE);
	}
}
