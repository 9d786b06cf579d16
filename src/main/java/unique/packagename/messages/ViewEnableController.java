/*
 * Registers itself as a text watcher on each added field. After every edit it checks all the
 * fields again and enables the controlled view only when there is at least one field and each one
 * holds non-blank text.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a view (the send button) enabled only while every monitored text field holds text.
 */
public class ViewEnableController implements TextWatcher {

	private final View mControlled;
	private final List<TextView> mMonitored = new ArrayList<TextView>();

	public ViewEnableController(View controlled) {
		mControlled = controlled;
		// With no fields yet, the view starts disabled.
		update();
	}

	public void addMonitoredView(TextView view) {
		mMonitored.add(view);
		view.addTextChangedListener(this);
		update();
	}

	private void update() {
		boolean enabled = true;
		for (TextView view : mMonitored) {
			// Whitespace alone counts as empty: a field holding "  " keeps the view disabled.
			enabled &= view.getText().toString().trim().length() > 0;
		}
		// The emptiness check is needed because with no fields the loop leaves enabled true.
		mControlled.setEnabled(enabled && !mMonitored.isEmpty());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		update();
	}
}
