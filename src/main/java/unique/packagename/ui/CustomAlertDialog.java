/*
 * Builds a dialog in code: a vertical layout of title, content frame and an action row with Cancel
 * and OK. Cancel dismisses the dialog; OK gets no listener here, so callers attach one through
 * buttonOK. The action row starts hidden and only setDialogActionsVisibility shows it.
 */
package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a content view given by layout, and Cancel / OK actions. Cancel closes
 * it; subclasses set what OK does through buttonOK.
 */
public class CustomAlertDialog extends Dialog {

	/**
	 * Exposed to subclasses, which attach the OK behaviour.
	 */
	protected Button buttonOK;
	private final TextView mTitle;
	private final FrameLayout mContent;
	private final LinearLayout mActions;

	public CustomAlertDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// 16 dp turned into pixels for the padding: at density 2 that is 32 px.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		mTitle = new TextView(activity);
		mTitle.setTextSize(20);
		root.addView(mTitle);
		mContent = new FrameLayout(activity);
		root.addView(mContent);
		mActions = new LinearLayout(activity);
		Button cancel = new Button(activity);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mActions.addView(cancel);
		buttonOK = new Button(activity);
		buttonOK.setText(android.R.string.ok);
		mActions.addView(buttonOK);
		// Hidden by default; dialogs that need Cancel and OK call
		// setDialogActionsVisibility(true).
		mActions.setVisibility(View.GONE);
		root.addView(mActions);
		setContentView(root);
	}

	public void setCustomTitle(int titleRes) {
		mTitle.setText(titleRes);
	}

	public void setCustomTitle(String title) {
		mTitle.setText(title);
	}

	/** inflates the layout as the dialog's content and returns it */
	public View setView(int layoutRes) {
		// Clears the earlier content so calling this twice replaces rather than stacks layouts.
		mContent.removeAllViews();
		// Inflating with attachToRoot true returns the root, mContent, so callers find the
		// inflated views through findViewById on the returned frame.
		return getLayoutInflater().inflate(layoutRes, mContent, true);
	}

	public void setDialogActionsVisibility(boolean visible) {
		mActions.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
