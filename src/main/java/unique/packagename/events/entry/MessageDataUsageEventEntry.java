/*
 * Shows one row of a message data usage list whose value is either a message count or a total byte
 * size, chosen once by the mode passed to the constructor. newView adds the value TextView to the
 * holder already stored as the view's tag, and bindView runs the base bind and then fills that
 * TextView from the cursor according to the mode.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.StorageUtils;

public class MessageDataUsageEventEntry extends EventEntry {

	public static final int MODE_MESSAGES_COUNT = 0;
	public static final int MODE_MESSAGES_SIZE = 1;

	/**
	 * Any value other than MODE_MESSAGES_COUNT is treated as size mode by bindView.
	 */
	private int mMode = MODE_MESSAGES_COUNT;

	public MessageDataUsageEventEntry(int mode) {
		mMode = mode;
	}

	@Override
	protected MessageDataUsageEventEntry.ViewHolder getViewHolderInstance(
			IEntryCache entryCache) {
		return new MessageDataUsageEventEntry.ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.data_usage_list_row,
				mode, entryCache);

		MessageDataUsageEventEntry.ViewHolder holder = (MessageDataUsageEventEntry.ViewHolder) v.getTag();
		holder.dataUsage = (TextView) v.findViewById(R.id.data_usage_value);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final MessageDataUsageEventEntry.ViewHolder holder = (MessageDataUsageEventEntry.ViewHolder) view.getTag();

		if (mMode == MODE_MESSAGES_COUNT) {
			setCount(holder, cursor);
		} else {
			setSize(holder, cursor);
		}
	}

	private void setCount(MessageDataUsageEventEntry.ViewHolder holder, Cursor cursor) {

		// The count is looked up by column name; if the cursor has no count column the text is
		// left unchanged, which on a recycled row is the previous row's value.
		int index = cursor.getColumnIndex("count");
		if (index >= 0) {
			int count = cursor.getInt(index);
			holder.dataUsage.setText(String.valueOf(count));
		}
	}

	private void setSize(MessageDataUsageEventEntry.ViewHolder holder, Cursor cursor) {
		// column 25 holds the total size of the messages in bytes
		long bytes = cursor
				.getLong(25);
		// The byte total is formatted by StorageUtils.humanReadableByteCount before display, so
		// the row shows a readable size rather than the raw byte number.
		holder.dataUsage.setText(StorageUtils.humanReadableByteCount(bytes, true));
	}

	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView dataUsage;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}
}
