/*
 * Builds and binds rows for single calls. bindView creates the event data from the cursor through
 * a factory picked by the row's type and subtype. It then fills in the direction icon, an hh:mm:ss
 * duration and a formatted date and time. Tapping the row does nothing.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallEventEntry extends EventEntry {

	private SimpleDateFormat dateFormater;

	public static class ViewHolder extends EventEntry.ViewHolder {

		public ImageView direction;
		public TextView duration;
		public TextView directionText;
		public TextView date_day;

		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {

		View v = inflateWrappedView(inflater, parent, cursor, R.layout.contact_info_callslog_list_row, mode, cache);
		
		// Only the duration and direction views are looked up here.
		ViewHolder tag = (ViewHolder) v.getTag();
		tag.duration = (TextView) v.findViewById(R.id.calllog_row_duration);
		tag.direction = (ImageView) v.findViewById(R.id.calllog_icon);

		v.setTag(tag);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery query, IEntryCache cache) {
		// Unlike the aggregate row, super.bindView is not called, so tag.data is rebuilt from the
		// cursor here on every bind.
		ViewHolder tag = (ViewHolder) view.getTag();
		// the subtype of a call event is the call type
		tag.data = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX)).newData(cursor);

		setDirection(tag);
		setDuration(tag);

		setDateAndTime(tag);
	}

	private void setDuration(ViewHolder tag) {
		// The value is split as seconds. Example: 3725 gives 1 hour with 125 left, then 2 minutes
		// and 5 seconds, shown as "01:02:05". Each part is padded only below 10, so 100 hours or
		// more print in full.
		int duration = ((CallEventData) tag.data).getCallDuration();

		int hours = duration / 3600;
		duration -= hours * 3600;
		int min = duration / 60;
		duration -= min * 60;
		int sec = duration;

		String houString = String.format("%s%s", hours < 10 ? "0" : "", hours);
		String minString = String.format("%s%s", min < 10 ? "0" : "", min);
		String secString = String.format("%s%s", sec < 10 ? "0" : "", sec);

		tag.duration.setText(String.format("%s:%s:%s", houString, minString, secString));
	}

	private void setDirection(ViewHolder tag) {
		// Skipped when the layout has no call icon view.
		if (tag.direction != null) {
			int vipp_event_type = tag.data.getDirection();
			tag.direction.setImageResource(getIconForCallType(vipp_event_type));
		}

	}

	private void setDateAndTime(ViewHolder tag) {
		String dateStr = DateAndTimeFormater.formatDateTimeAsListRow(tag.date.getContext(), new Date(tag.data.getTimestamp()));
		tag.date.setText(dateStr);
	}

	private void setDateDay(ViewHolder tag) {
		String day = DateAndTimeFormater.formatDateDayAsListRow(tag.date.getContext(), new Date(tag.data.getTimestampDate()));
		tag.date_day.setText(day);
	}

	@Override
	public void onItemClick(View view, Activity activity, Object item) {
	}

	// direction: 0 outgoing, 1 incoming, 2 missed, 3 failed
	private int getIconForCallType(int direction) {
		// Any direction outside 0 to 3 returns 0.
		int label = 0;
		switch (direction) {
		case 0:
			label = R.drawable.callslog_outgoing;
			break;
		case 1:
			label = R.drawable.callslog_incoming;
			break;
		case 2:
			label = R.drawable.callslog_incoming_missed;
			break;
		case 3:
			label = R.drawable.callslog_outgoing_failed;
			break;
		}
		return label;
	}
}
