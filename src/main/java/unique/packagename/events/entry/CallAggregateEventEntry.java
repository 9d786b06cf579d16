/*
 * Builds and binds call-log rows in which one row stands for a group of calls with the same
 * direction. Each row shows the direction label with the group size, a pay sign and a date. The
 * details area opens CallsLogInfoActivity, the avatar opens the contact badge, and tapping the row
 * places an outgoing call to the remote SIP URI. The video-indicator helpers toggle visibility and
 * a blinking animation from the contact's video state.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class CallAggregateEventEntry extends EventEntry {

	/**
	 * Of these views, only actionContainer, callDirection and paySign are looked up in newView.
	 */
	public class ViewHolder extends EventEntry.ViewHolder {
		ImageView callDirectionImage;
		TextView callDirection;
		ImageView paySign;
		View actionIcon;
		ImageView checkedImage;
		View actionContainer;

		ImageView contactVideoIndicator;
		Animation animationVideoIndicator;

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

		View v = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, mode, cache);
		
		// The cast relies on inflateWrappedView having set a tag made by getViewHolderInstance.
		ViewHolder tag = (ViewHolder) v.getTag();
		tag.actionContainer = v.findViewById(R.id.callslog_list_details_container);
		tag.callDirection = (TextView) v.findViewById(R.id.calllog_row_status);
		tag.paySign = (ImageView) v.findViewById(R.id.callslog_list_row_external);

		v.setTag(tag);

		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query, IEntryCache cache) {
		// The parent binding runs first, and the helpers then read tag.data and tag.contact.
		super.bindView(view, context, cursor, query, cache);
		final ViewHolder tag = (ViewHolder) view.getTag();
		setActionButton(tag, context);
		setCallDirection(tag, context);

		setPayCallSign(tag);

		// The listener reads tag.data and tag.contact when clicked, so it follows whatever the row
		// was last bound to.
		tag.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ContactBadgeFragmentActivity.newInstance(context, tag.data.getRemoteSipUri(), tag.contact);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * With no contact, or one without video, the indicator is hidden and any animation is stopped.
	 */
	private void setupContactVideoIndicator(ViewHolder tag) {
		Contact contact = tag.contact;
		if (tag.contact != null) {
			if (contact.hasVideo()) {
				tag.contactVideoIndicator.setVisibility(View.VISIBLE);
				setVideoAvatarBlinkingPlay(tag.contactVideoIndicator.getContext(), tag);

			} else {
				tag.contactVideoIndicator.setVisibility(View.GONE);

				tag.contactVideoIndicator.clearAnimation();
			}

		} else {
			tag.contactVideoIndicator.setVisibility(View.GONE);

			tag.contactVideoIndicator.clearAnimation();
		}
	}

	private void setVideoAvatarBlinkingPlay(Context context, ViewHolder tag) {
		// An unseen video makes the indicator blink, and the old animation is cleared first so it
		// restarts. Once the video is seen, a loaded animation is cancelled; if none was ever
		// loaded, nothing changes.
		if (!tag.contact.isVideoSeen()) {
			tag.contactVideoIndicator.clearAnimation();
			tag.animationVideoIndicator = AnimationUtils.loadAnimation(context, R.anim.profile_video_play);
			tag.contactVideoIndicator.startAnimation(tag.animationVideoIndicator);
		} else {
			if (tag.animationVideoIndicator != null)
			{							
				tag.animationVideoIndicator.cancel();
				tag.contactVideoIndicator.clearAnimation();
			}
			
			
		}
	}

	@Override
	protected void setDate(EventEntry.ViewHolder tag) {
		// The text is set before super.setDate runs, so whatever the parent does to the date view
		// comes last.
		String date = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(tag.date.getContext(), new Date(tag.data.getTimestamp()));
		tag.date.setText(date);
		super.setDate(tag);
	}

	@Override
	protected SimpleDateFormat getDateFormatter() {
		// A new formatter on each call, day first with a four-digit year.
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	private void setPayCallSign(ViewHolder tag) {
		tag.paySign.setVisibility(tag.data.isPay() ? View.VISIBLE : View.GONE);
	}

	private void setCallDirection(ViewHolder tag, Context context) {
		CallEventData callData = (CallEventData) tag.data;
		int size = callData.getRowCount();
		// The row count picks the singular or plural label and is appended when above one.
		// Example: direction 2 with 3 rows gives the missed-calls label plus " (3)"; one row gives
		// the singular label alone.
		StringBuilder direction = new StringBuilder(context.getString(getTextForCallType(callData.getDirection(), size)));
		if (size > 1) {
			direction.append(" (").append(size).append(")");
		}
		tag.callDirection.setText(direction.toString());
	}

	private void setActionButton(final ViewHolder tag, final Context context) {
		tag.actionContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Without a matched contact, the details screen gets only the event data;
				// otherwise the contact id is passed as well.
				if (tag.contact == null) {
					intent = CallsLogInfoActivity.newInstance(context, tag.data);
				} else {
					intent = CallsLogInfoActivity.newInstance(context, tag.data, tag.contact.getId());
				}
				context.startActivity(intent);

			}
		});
	}

	// direction: 0 outgoing, 1 incoming, 2 missed, 3 failed
	private int getTextForCallType(int direction, int size) {
		// Failed calls use one label regardless of count; any other direction returns 0.
		int label = 0;
		switch (direction) {
		case 0:
			label = size == 1 ? R.string.calllog_outgoing_call : R.string.calllog_outgoing_calls;
			break;
		case 1:
			label = size == 1 ? R.string.calllog_incoming_call : R.string.calllog_incoming_calls;
			break;
		case 2:
			label = size == 1 ? R.string.calllog_missed_call : R.string.calllog_missed_calls;
			break;
		case 3:
			label = R.string.calllog_failed_call;
			break;
		}
		return label;

	}

	@Override
	public void onItemClick(View view, Activity activity, Object item) {
		ViewHolder tag = (ViewHolder) view.getTag();
		// Tapping the row calls back the remote party of this entry's data.
		CallActivity.makeOutgoingCall(activity, ((CallEventData) tag.data).getRemoteSipUri(), tag.contact, false);
	}
}
