/*
 * Shows a group chat notification as a single line of text. The row is always inflated in COMMON
 * view mode, and its text view is kept in the inherited name field. bindView fills that field with
 * the description built by GroupChatUtils from the event and its display name. Contact loading
 * makes no changes to the row, and the state indicator appears only for errored events.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.SendingProgressImageView;

public class GroupChatNotificationEventEntry extends EventEntry {

	@Override
	protected EventEntry.ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode,
			IEntryCache cache) {

		// The mode argument is ignored; notification rows always use COMMON.
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.groupchat_message_notification_row,
				IEntryTypeProvider.ViewMode.COMMON, cache);

		ViewHolder holder = (ViewHolder) v.getTag();
		// The base holder's name field is reused for the notification text.
		holder.name = (TextView) v.findViewById(R.id.nofification_text);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query,
			IEntryCache cache) {
		super.bindView(view, context, cursor, query, cache);

		ViewHolder holder = (ViewHolder) view.getTag();

		// The text is set only when the layout provided that view.
		if (holder.name != null) {
			holder.name.setText(GroupChatUtils.getNotificationDescription(context, holder.data, getDisplayName(holder)));

		}
	}

	/**
	 * Overridden as a no-op, so nothing in this row changes when the contact finishes loading.
	 */
	@Override
	protected void onContactLoaded(EventEntry.ViewHolder holder) {
		// nothing to do
	}
	
	
	@Override
	protected void setState(SendingProgressImageView stateView, EventData data) {
		// The sending-state view appears only when the event is in error and shows its state and
		// error; in every other case it is hidden.
		if (stateView!=null) {
			if(data.isError()){
				stateView.setVisibility(View.VISIBLE);
				stateView.readyView(data.getState(), data.getError(), true);
			} else {
				stateView.setVisibility(View.GONE);
			}
		}
	}
}
