/*
 * Builds, in code, a horizontal toolbar header with a back arrow, a 40 dp avatar, and a column
 * holding a title, a subtitle and a hidden typing row. The views exist only after init() has run,
 * and every bind method writes into them. The back arrow calls onBackPressed on the hosting
 * activity. The avatar is loaded through the app's image loader, which is also passed the title's
 * current text.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Header shown in a toolbar: a back arrow, the avatar, a title and a subtitle, and a typing
 * indicator that replaces the subtitle while it runs. The views are built in init(), which the
 * subclasses call from their constructors.
 */
public class ActionBarView extends LinearLayout {

	protected ImageView backBtn;
	protected ImageView avatar;
	protected TextView title;
	protected TextView subTittle;
	protected LinearLayout typingContainer;
	protected TextView typingText;
	protected AnimationDrawable typing;

	public ActionBarView(Context context) {
		super(context);
		// A subclass's own constructor runs after this one and calls its overridden init(). The
		// check keeps init() from running twice for a subclass.
		if (getClass() == ActionBarView.class) {
			init();
		}
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a plain header in a layout builds its views here; the subclasses call init() themselves
		if (getClass() == ActionBarView.class) {
			init();
		}
	}

	/**
	 * This constructor builds no views. Whoever uses it must call init() before any bind method or
	 * hideBackBtn(), since those read the view fields.
	 */
	public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	protected void init() {
		Context context = getContext();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		backBtn = new ImageView(context);
		backBtn.setImageResource(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the context is not an Activity, a click on the arrow does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).onBackPressed();
				}
			}
		});
		addView(backBtn, new LayoutParams(dp(40), dp(40)));

		avatar = new ImageView(context);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutParams avatarParams = new LayoutParams(dp(40), dp(40));
		avatarParams.rightMargin = dp(8);
		addView(avatar, avatarParams);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		// Width 0 with weight 1 gives the text column all the width left after the two 40 dp
		// images and the avatar's 8 dp margin.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(title);

		subTittle = new TextView(context);
		subTittle.setTextColor(Color.WHITE);
		subTittle.setSingleLine();
		subTittle.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(subTittle);

		typingContainer = new LinearLayout(context);
		typingContainer.setOrientation(HORIZONTAL);
		typingContainer.setGravity(Gravity.CENTER_VERTICAL);
		typingContainer.setVisibility(GONE);
		texts.addView(typingContainer);

		// Three dots that blink in turn while someone types or speaks.
		typing = new AnimationDrawable();
		// The drawable is one white square whose alpha steps 0x40, 0xA0, 0xFF, at 200 ms a frame,
		// so a full cycle takes 600 ms. Because it is not one-shot, the cycle repeats for as long
		// as the drawable runs.
		for (int alpha : new int[] { 0x40, 0xA0, 0xFF }) {
			typing.addFrame(new ColorDrawable(Color.argb(alpha, 255, 255, 255)), 200);
		}
		typing.setOneShot(false);
		ImageView typingDots = new ImageView(context);
		typingDots.setImageDrawable(typing);
		LayoutParams dotsParams = new LayoutParams(dp(12), dp(12));
		dotsParams.rightMargin = dp(4);
		typingContainer.addView(typingDots, dotsParams);

		typingText = new TextView(context);
		typingText.setTextColor(Color.WHITE);
		typingText.setSingleLine();
		typingContainer.addView(typingText);
	}

	protected int dp(int value) {
		// Converts dp to pixels and rounds to the nearest pixel. For example, 40 dp at density 2.0
		// gives 80 px, and 12 dp at density 1.5 gives 18 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public void hideBackBtn() {
		backBtn.setVisibility(GONE);
	}

	public void bindAvatar(String photoUri, boolean round) {
		// The title's text is read when this is called, so bind the title first if the loader
		// should get it.
		AppImageLoader.getInstance().displayPhoto(photoUri, avatar, title.getText().toString(), round);
	}

	public void bindTittle(String text) {
		title.setText(text);
	}

	public void bindSubtitle(String text) {
		subTittle.setText(text);
		// Null or empty text hides the subtitle entirely, so the text column shrinks to the title
		// alone.
		subTittle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}
}
