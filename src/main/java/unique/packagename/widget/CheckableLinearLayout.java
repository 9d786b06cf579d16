package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Row of a multiple-choice list: the list checks it through Checkable, and it shows the check as
 * its activated state.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		setActivated(checked);
	}

	@Override
	public boolean isChecked() {
		return isActivated();
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
