package unique.packagename.ui.dialog;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating button with a speed dial: the main button shows or hides the items; a tap on an
 * item (its row, label or small button) folds the dial and reaches the listener with the row.
 */
public class FloatingActionButtonIntegrator {

	private final View mRoot;
	private final View.OnClickListener mListener;
	private final List<View> mItems = new ArrayList<View>();
	private View mMainFab;
	private boolean mExpanded;

	public FloatingActionButtonIntegrator(View root, View.OnClickListener listener) {
		mRoot = root;
		mListener = listener;
	}

	public void setMainFab(int id) {
		mMainFab = mRoot.findViewById(id);
		mMainFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!mExpanded);
			}
		});
	}

	public void addSpeeddialItem(int itemId, int labelId, int buttonId) {
		final View item = mRoot.findViewById(itemId);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(false);
				mListener.onClick(item);
			}
		};
		item.setOnClickListener(click);
		mRoot.findViewById(labelId).setOnClickListener(click);
		mRoot.findViewById(buttonId).setOnClickListener(click);
		mItems.add(item);
	}

	/** The dial starts folded, whatever the layout says. */
	public void registerPredraw() {
		mRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mRoot.getViewTreeObserver().removeOnPreDrawListener(this);
				setExpanded(mExpanded);
				return true;
			}
		});
	}

	private void setExpanded(boolean expanded) {
		mExpanded = expanded;
		for (View item : mItems) {
			item.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}

	public boolean getFabExpanden() {
		return mExpanded;
	}

	public View getMainFab() {
		return mMainFab;
	}
}
