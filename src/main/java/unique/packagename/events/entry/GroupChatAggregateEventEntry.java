package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.StorageUtils;

/**
 * Group chat row in the message threads list.
 */
public class GroupChatAggregateEventEntry extends EventEntry {

	/**
	 * Group chat row in the threads list. The video indicator and its animation are optional and
	 * may be null.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView body;
		public TextView newCount;
		public ImageView paySign;
		public TextView isArchived;
		public ImageView contactVideoIndicator;
		public Animation animationVideoIndicator;
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode,
			IEntryCache cache) {
		// The emoticon getter is recreated for each inflated row and kept on the entry. Formatting
		// therefore uses the one from the most recently inflated view.
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.messages_threads_list_row, mode, cache);

		ViewHolder holder = (ViewHolder) v.getTag();
		holder.body = (TextView) v.findViewById(R.id.body);
		holder.newCount = (TextView) v.findViewById(R.id.messages_threads_list_number);
		holder.paySign = (ImageView) v.findViewById(R.id.messages_threads_list_row_external);
		holder.isArchived = (TextView) v.findViewById(R.id.messages_thread_archived);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query,
			IEntryCache cache) {
		super.bindView(view, context, cursor, query, cache);
		final ViewHolder holder = (ViewHolder) view.getTag();

		// Both branches set the date colour, so a recycled row never keeps the unread colour of a
		// previous thread.
		if (holder.newCount != null) {
			int count = holder.data.getNewInt();
			if (count > 0) {
				holder.newCount.setVisibility(View.VISIBLE);
				holder.newCount.setText(Integer.toString(count));

				// coloring the number
				holder.date.setTextColor(context.getResources().getColor(R.color.vippie_violet));
			} else {
				holder.newCount.setVisibility(View.GONE);
				holder.date.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
			}
		}
		
		// The pay sign is always hidden for group chats.
		if (holder.paySign != null) {
			holder.paySign.setVisibility(View.GONE);
		}

		if (holder.name != null) {
			// A group chat without a name shows the generic group chat label.
			if (TextUtils.isEmpty(holder.data.getThread().getName())) {
				holder.name.setText(R.string.msg_threads_group_chat);
			}
		}

		// Archived threads show the archived label in place of the state icon.
		if (holder.data.getThread().isArchived()) {
			holder.isArchived.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
		}

		// Tapping the avatar opens the group badge screen for this row's number. Each bind
		// replaces the listener left by a recycled row.
		holder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				Intent i = GroupChatBadgeFragmentActivity.newInstance(context, holder.data.getNumber());
				context.startActivity(i);
			}
		});

		setBody(holder, context);

	}

	private EmotIconsImageGetter mEmotIconsImageGetter;
	
	@Override
	protected void setContactDetailsView(EventEntry.ViewHolder holder) {

		super.setContactDetailsView(holder);
		// The group avatar is looked up as "<avatars folder><number>.jpg", e.g. number 42 gives
		// ".../avatars/42.jpg". If it is absent, a placeholder built from the name is shown.
		String pathToPhoto = StorageUtils.getFolder("avatars/") + holder.data.getNumber() + "."
				+ "jpg";
		String name = holder.data.getThread().getName();
		if (new File(pathToPhoto).exists()) {
			holder.imageLoader.displayPhoto(pathToPhoto, holder.avatar, name);
		} else {
			holder.imageLoader.displayPhoto(null, holder.avatar, name, true);
		}
		
		// The video check runs only when the holder has an indicator view.
		if (((GroupChatAggregateEventEntry.ViewHolder)holder).contactVideoIndicator!=null){
			setupGroupVideoIndicator((ViewHolder) holder);
		}
	}
	
	private void setupGroupVideoIndicator(ViewHolder holder) {
		ThreadData td = holder.data.getThread();

		if (td != null) {
			// A non-empty "th_data6" value shows the video indicator. Otherwise the indicator is
			// hidden and any blinking is stopped.
			if (!TextUtils.isEmpty(td.getData("th_data6"))) {
				holder.contactVideoIndicator.setVisibility(View.VISIBLE);
				this.setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
			} else {
				holder.contactVideoIndicator.setVisibility(View.GONE);
				holder.contactVideoIndicator.clearAnimation();
			}
		} else {
			holder.contactVideoIndicator.setVisibility(View.GONE);
			holder.contactVideoIndicator.clearAnimation();
		}
	}
	
	private void setVideoAvatarBlinkingPlay(Context context,ViewHolder holder ) {
		String phoneNumber = holder.data.getThread().getData("th_data6");
		
		// The indicator blinks until the "th_data6" value is marked seen. The animation is cleared
		// before restarting, so binds do not stack animations.
		if (GroupVideoSeenHashSet.getInstance().isVideoSeen(phoneNumber)==false) {
			holder.contactVideoIndicator.clearAnimation();

			holder.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);

			holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
		} else {
			// Only an animation started on this holder is cancelled.
			if (holder.animationVideoIndicator != null) {
				holder.animationVideoIndicator.cancel();
				holder.contactVideoIndicator.clearAnimation();
			}
		}
	}
	
	@Override
	protected void onContactLoaded(EventEntry.ViewHolder holder) {

		ViewHolder viewHolder = (ViewHolder) holder;

		String text = viewHolder.body.getText().toString();
		// After the contact loads, the raw sender id in the body is replaced with the display
		// name. For example, "42 joined" with sender "42" becomes "<name> joined".
		if (TextUtils.isEmpty(viewHolder.data.getGcFrom()) == false && text.contains(viewHolder.data.getGcFrom())) {
			viewHolder.body.setText(text.replace(viewHolder.data.getGcFrom(), getDisplayName(holder)));
		}
	}

	private void setBody(ViewHolder holder, Context context) {

		// Known group notification subtypes get a generated description. Subtypes 1 to 6 and 8 get
		// an emoji-prefixed summary: 3 and 4 append a duration from "data4", 5 appends "data2",
		// and 6 appends "data5". Any other subtype shows the message text.
		if (EventsContract.GroupChatNotification.SubType.fromSubtype(holder.data.getSubtype()) != null) {
			holder.body.setText(GroupChatUtils.getNotificationDescription(context, holder.data, getDisplayName(holder)));
		} else {
			switch (holder.data.getSubtype()) {
			case 1:
				holder.body.setText(EmojiMap.getContent(context, 1));
				break;
			case 2:
				holder.body.setText(EmojiMap.getContent(context, 2));
				break;
			case 3:
				holder.body.setText(EmojiMap.getContent(context, 3)
						+ " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
				break;
			case 4:
				holder.body.setText(EmojiMap.getContent(context, 4)
						+ " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
				break;
			case 5:
				holder.body.setText(EmojiMap.getContent(context, 5) + " "
						+ holder.data.getData("data2"));
				break;
			case 6:
				holder.body.setText(EmojiMap.getContent(context, 6) + " "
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
	}

	private void setFormattedAndDecoraredText(ViewHolder holder) {
		
		// The body is formatted as HTML with emoticons rendered as images, then decorated and
		// highlighted for the active search.
		String txt = MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody());
		Spanned sp = Html.fromHtml(txt, mEmotIconsImageGetter, null);
		highlightText(holder.body, StringDecorator.getDecoratedString(sp), holder.searchQuery);
	}
}
