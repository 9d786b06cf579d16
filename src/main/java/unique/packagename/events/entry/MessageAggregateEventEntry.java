package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import android.view.animation.Animation;

/**
 * Thread list row: the last event's text, the unread count, a pay marker and an archived label.
 */
public class MessageAggregateEventEntry extends EventEntry {

	private EmotIconsImageGetter mEmotIconsImageGetter;

	@Override
	protected MessageAggregateEventEntry.ViewHolder getViewHolderInstance(
			IEntryCache entryCache) {
		return new MessageAggregateEventEntry.ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		// Created before inflation and replaced by each newView call. setFormattedAndDecoraredText
		// uses it for the emoticons in Html.fromHtml.
		this.mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		View v = inflateWrappedView(inflater, parent, cursor,
				R.layout.messages_threads_list_row, mode, entryCache);
		MessageAggregateEventEntry.ViewHolder holder = (MessageAggregateEventEntry.ViewHolder) v.getTag();

		holder.actionIcon = (ImageView) v
				.findViewById(R.id.messages_threads_list_row_add_contact);
		holder.body = (TextView) v.findViewById(R.id.body);
		holder.newCount = (TextView) v.findViewById(R.id.messages_threads_list_number);
		holder.paySign = (ImageView) v.findViewById(R.id.messages_threads_list_row_external);
		holder.isThreadArchived = (TextView) v.findViewById(R.id.messages_thread_archived);

		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final MessageAggregateEventEntry.ViewHolder holder = (MessageAggregateEventEntry.ViewHolder) view.getTag();

		// Null checks let binding continue when findViewById found no such view.
		if (holder.newCount != null) {
			int val = holder.data.getNewInt();
			if (val > 0) {
				holder.newCount.setVisibility(View.VISIBLE);
				holder.newCount.setText(Integer.toString(val));
				// The date turns violet only while there are unread events, and dark gray
				// otherwise.
				holder.date.setTextColor(context.getResources().getColor(
						R.color.vippie_violet));
			} else {
				holder.newCount.setVisibility(View.GONE);
				holder.date.setTextColor(context.getResources().getColor(
						R.color.vippie_dark_gray));
			}
		}
		if (holder.paySign != null) {
			holder.paySign.setVisibility(holder.data.isPay() ? View.VISIBLE : View.GONE);
		}

		setBody(holder, context);
		if (holder.data.getThread().isArchived()) {
			holder.isThreadArchived.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
		}

		// Set again on every bind. holder.data is read at click time, so the badge opens for the
		// data the holder has then.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = ContactBadgeFragmentActivity.newInstance(context,
						holder.data.getRemoteSipUri(), holder.contact);
				context.startActivity(i);
			}
		});
	}

	private void setBody(final MessageAggregateEventEntry.ViewHolder holder, Context context) {

		// Non-text subtypes show a fixed label from EmojiMap. 3 and 4 append a duration from
		// data4, 5 appends data2 and 6 appends data5. Subtype 7 and any unlisted one fall through
		// to the message body.
		switch (holder.data.getSubtype()) {
		case 1:
			holder.body.setText(EmojiMap.getContent(context, 1));
			break;
		case 2:
			holder.body.setText(EmojiMap.getContent(context, 2));
			break;
		case 3:
			holder.body.setText(EmojiMap.getContent(context, 3)
					+ " "
					+ DateAndTimeFormater.getDuration(holder.data.getData("data4")));
			break;
		case 4:
			holder.body.setText(EmojiMap.getContent(context, 4)
					+ " "
					+ DateAndTimeFormater.getDuration(holder.data.getData("data4")));
			break;
		case 5:
			holder.body.setText(EmojiMap.getContent(context, 5)
					+ " " + holder.data.getData("data2"));
			break;
		case 6:
			holder.body.setText((EmojiMap.getContent(context, 6))
					+ " "
					+ holder.data.getData("data5"));
			break;
		case 8:
			holder.body.setText(EmojiMap.getContent(context, 8));
			break;

		default:
			setFormattedAndDecoraredText(holder);
			break;
		}
	}

	/**
	 * Order matters: the body is turned into HTML, parsed with the emoticon image getter,
	 * decorated, and only then highlighted for the search query.
	 */
	private void setFormattedAndDecoraredText(final MessageAggregateEventEntry.ViewHolder holder) {
		final Spanned spanned = Html.fromHtml(
				MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()),
				mEmotIconsImageGetter, null);
		final CharSequence text = StringDecorator.getDecoratedString(spanned);
		highlightText(holder.body, text, holder.searchQuery);
	}

	/**
	 * Public views of a thread row, filled in newView and read during bind.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		public View actionIcon;
		public ImageView paySign;
		public TextView newCount;
		public TextView body;
		public TextView isThreadArchived;
		public Animation animationVideoIndicator;
		public ImageView contactVideoIndicator;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}
}
