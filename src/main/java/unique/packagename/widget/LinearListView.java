/*
 * A vertical LinearLayout that creates one child view for each adapter position, with no
 * recycling. It rebuilds all of them whenever the adapter is set or reports a change. The observer
 * is moved from the old adapter to the new one, so only the current adapter triggers rebuilds.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical list that lays out every row of its adapter, for short lists placed inside a
 * scrolling screen. Rows are rebuilt whenever the adapter's data changes.
 */
public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;

	/**
	 * Both change and invalidation lead to the same full rebuild, so an invalidated adapter ends
	 * up with the rows its getCount() still reports.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		// The observer is removed from the old adapter first, so changes to that adapter no longer
		// rebuild this view's rows.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillRows();
	}

	private void fillRows() {
		// Every rebuild drops all rows and passes a null convertView, so getView inflates each row
		// anew. With a null adapter the list is left empty.
		removeAllViews();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				addView(mAdapter.getView(i, null, this));
			}
		}
	}
}
