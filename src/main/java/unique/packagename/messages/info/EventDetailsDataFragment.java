/*
 * Shows the delivery and read times of one message, fetched from the server. The message arrives
 * as a Parcelable argument. onCreateView finds the two date views and starts an asynchronous
 * request built by MessageInfoAction. The callback then fills the views from the parsed
 * MessageInfoResponse.
 */
package unique.packagename.messages.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.DateAndTimeFormater;

public class EventDetailsDataFragment extends Fragment {
	private static final String P_EXTRA_MESSAGE = "msg";

	public static EventDetailsDataFragment newInstance(final EventData message) {
		final EventDetailsDataFragment fragment = new EventDetailsDataFragment();
		final Bundle args = new Bundle();
		args.putParcelable(P_EXTRA_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	TextView mDeliveredDate;

	TextView mReadDate;

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_info_data, container, false);

		final EventData message = getArguments().getParcelable(P_EXTRA_MESSAGE);

		mDeliveredDate = (TextView) view.findViewById(R.id.messages_info_delivered_date);

		mReadDate = (TextView) view.findViewById(R.id.messages_info_read_date);

		// The request starts on every view creation, so a recreated view fetches again. The views
		// are looked up first because the callback writes to them.
		downloadMessageInfo(message);

		return view;
	}

	private void downloadMessageInfo(final EventData message) {
		final MessageInfoAction action = new MessageInfoAction(this, message.getConfId(), message.getNumber());
		new HttpRequestAsyncTask(getContext()) {
			@Override
			public void onResponseResult(HttpActionResponse result) {
				// isAdded stops the callback from touching views after the fragment was detached
				// while the request was running. On a failed status or a detached fragment, both
				// views keep what the layout gave them.
				if (result.getStatus() == HttpActionResponse.Status.OK && isAdded()) {
					final MessageInfoResponse response = (MessageInfoResponse) result.getObj();
					if (response.isConfirmed()) {
						mDeliveredDate.setText(getDateString(response.confirmed));
					}

					// The read time is shown only when the server reports one and the read-receipt
					// setting is on; otherwise the view stays as inflated.
					if (response.isRead() && isReadShowAllowed()) {
						mReadDate.setText(getDateString(response.read));
					}
				}

			}
		}.execute(action);
	}

	final String getDateString(final Date date) {
		return DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date);
	}

	/**
	 * The setting is read from the global settings at each call, so it reflects the value when the
	 * response arrives, not when the request was sent.
	 */
	public boolean isReadShowAllowed() {
		return VippieApplication.getSettings().isReadReceiptsEnabled();
	}
}
