/*
 * Merges several cursor adapters into one expandable list in which each added adapter, with its
 * header, is a section. Group positions count only sections whose adapter currently has rows, so
 * section() maps a shown group position to a list index on every call; nothing is cached. One
 * shared observer turns a change in any section into a refresh of the whole list. Children's
 * views, ids and items come straight from the section's adapter, with view types shifted by the
 * section's offset.
 */
package unique.packagename.messages.search;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.support.v4.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results: one group per section (its HeaderData), the rows of the section's cursor
 * adapter as children. Sections without rows are left out; the shown ones stay expanded.
 */
public class SectionMultiAdapter extends BaseExpandableListAdapter {

	/**
	 * The three lists grow together in addAdapter and are never reordered, so index i names the
	 * same section in each.
	 */
	private final List<HeaderData> mHeaders = new ArrayList<HeaderData>();
	private final List<CursorAdapter> mAdapters = new ArrayList<CursorAdapter>();
	/** First child view type of each section, so the sections' view types do not overlap. */
	private final List<Integer> mTypeOffsets = new ArrayList<Integer>();

	/**
	 * Registered on every added adapter. A section that empties or fills shifts the positions of
	 * the later groups, so any change refreshes the whole list.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetChanged();
		}
	};

	public SectionMultiAdapter() {
	}

	public void addAdapter(HeaderData header, CursorAdapter adapter) {
		addAdapter(header, adapter, 0);
	}

	/**
	 * Choose each offset at least as large as the earlier sections' view type counts added up.
	 * Example: two adapters with 2 types each take offsets 0 and 2, giving child types 0 to 3. The
	 * one-argument form uses offset 0.
	 */
	public void addAdapter(HeaderData header, CursorAdapter adapter, int viewTypeOffset) {
		mHeaders.add(header);
		mAdapters.add(adapter);
		mTypeOffsets.add(viewTypeOffset);
		adapter.registerDataSetObserver(mObserver);
	}

	/** The adapter of the section of the given type (a SearchFragment TYPE_). */
	public CursorAdapter getAdapter(int type) {
		// Returns the first section with that type; it returns null when there is none, and
		// changeCursor then only notifies.
		for (int i = 0; i < mHeaders.size(); i++) {
			if (mHeaders.get(i).getType() == type) {
				return mAdapters.get(i);
			}
		}
		return null;
	}

	public void changeCursor(int type, Cursor cursor) {
		CursorAdapter adapter = getAdapter(type);
		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
		notifyDataSetChanged();
	}

	/**
	 * Example: adapters with counts 3, 0 and 5 map group 0 to index 0 and group 1 to index 2;
	 * group 2 throws. The && short-circuit advances shown only for sections with rows.
	 */
	private int section(int groupPosition) {
		int shown = -1;
		for (int i = 0; i < mAdapters.size(); i++) {
			if (mAdapters.get(i).getCount() > 0 && ++shown == groupPosition) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException("group " + groupPosition);
	}

	@Override
	public int getGroupCount() {
		int count = 0;
		for (CursorAdapter adapter : mAdapters) {
			if (adapter.getCount() > 0) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each call scans the sections again, so counts always match the current cursors.
		return mAdapters.get(section(groupPosition)).getCount();
	}

	@Override
	public HeaderData getGroup(int groupPosition) {
		return mHeaders.get(section(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mAdapters.get(section(groupPosition)).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The section type serves as group id, so a group keeps its id when other sections hide,
		// even though hasStableIds reports false.
		return getGroup(groupPosition).getType();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mAdapters.get(section(groupPosition)).getItemId(childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Any group drawn collapsed is expanded at once, so sections cannot stay collapsed; this
		// only happens when the parent is an ExpandableListView.
		if (!isExpanded && parent instanceof ExpandableListView) {
			((ExpandableListView) parent).expandGroup(groupPosition);
		}
		// Every group view uses simple_list_item_1, so a recycled convertView always holds text1.
		View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getTitleResId());
		return view;
	}

	@Override
	public int getChildTypeCount() {
		// Starts at 1 so that zero sections still give a valid count. Example: offsets 0 and 2
		// with type counts 2 and 1 give max(2, 3) = 3.
		int count = 1;
		for (int i = 0; i < mAdapters.size(); i++) {
			count = Math.max(count, mTypeOffsets.get(i) + mAdapters.get(i).getViewTypeCount());
		}
		return count;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		int section = section(groupPosition);
		// Example: in the section with offset 2, an adapter type of 1 becomes child type 3.
		return mTypeOffsets.get(section) + mAdapters.get(section).getItemViewType(childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return mAdapters.get(section(groupPosition)).getView(childPosition, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
