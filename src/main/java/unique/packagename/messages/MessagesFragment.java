/*
 * Fragment for the message thread with one receiver, built on BaseMessagesFragment through its
 * overrides. Loader 0 loads the thread in timestamp order and then marks unread incoming messages
 * as read. Loaders 3 and 4 search forward or backward for text from a timestamp, then restart
 * loader 2 with the timestamp found, which counts the rows up to it and selects that list
 * position. The contact, taken from the arguments, the intent or a phone lookup in onCreateView,
 * drives the menu, new thread data, calls and the blocked state. Typing notices go out as SIP INFO
 * through the service executor. The nested provider maps message sub-event types to entries and
 * list view types.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.add.PhoneBookActionsHandler.AddNewContactAction;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class MessagesFragment extends BaseMessagesFragment {

	/**
	 * setupContact reads EXTRA_CONTACT from these arguments before it looks at the activity
	 * intent.
	 */
	public static MessagesFragment newInstance(SipUri uri, Contact contact, String text) {
		MessagesFragment fragment = new MessagesFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("EXTRA_URI", uri);
		bundle.putParcelable("EXTRA_CONTACT", contact);
		bundle.putString("EXTRA_TEXT", text);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * This selects incoming (direction=1) messages that are still flagged new for one number. The
	 * same filter is used for both the check query and the update in markMessagesAsRead.
	 */
	private static final String MARK_AS_READ_WHERE = "number=? AND direction=1 AND new=1";

	/**
	 * This finds rows older than the timestamp whose text column for their subtype contains the
	 * search text. It has eight placeholders: timestamp, number, then six LIKE patterns, in the
	 * order supplied by loader 4.
	 */
	private static final String PREVIEW_SEARCH_SELECTION = "timestamp< ? AND number=? AND ("
			+ "(data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7"
			+ " ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5"
			+ " ))";

	/**
	 * This mirrors the previous-search filter for newer rows, with the same placeholder order, and
	 * is used by loader 3.
	 */
	private static final String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND (" + "(data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR ("
			+ "data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3"
			+ " ) OR (data2 like ? AND subtype==5 ))";

	/**
	 * This counts rows up to and including the timestamp. With PROJECTION_COUNT it yields the
	 * event count and the distinct date count, for example 10 events on 3 dates, which gives list
	 * position 10 + 3 - 1 = 12.
	 */
	private static final String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=?";

	private static final String[] PROJECTION_COUNT = new String[] { "count(events._id)", "count(DISTINCT date)" };
	private static final String[] SEARCH_PROJECTION = new String[] { "timestamp" };

	/**
	 * These payloads are sent by sendTyping as SIP INFO bodies with content type
	 * "info/typing+xml".
	 */
	private static final String TYPING_STOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>\r\n";
	private static final String TYPING_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>\r\n";

	private Contact mContact;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages, menu);
		// Only one of the edit and add items survives: edit needs a known contact, and add is for
		// a receiver with none.
		if (mContact == null) {
			MenuItem edit = menu.findItem(R.id.action_messages_edit);
			menu.removeItem(edit.getItemId());
		} else {
			MenuItem add = menu.findItem(R.id.action_messages_add);
			menu.removeItem(add.getItemId());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, handled here or not, is also passed on to super.
		switch (item.getItemId()) {
		case R.id.action_messages_attachment:
			requestMessageActionPicker();
			break;
		case R.id.action_messages_delete:
			deleteMessages();
			break;
		case R.id.action_messages_search:
			dismissLastExtraFragment();
			AppCompatActivity activityCompat = (AppCompatActivity) getActivity();
			activityCompat.startSupportActionMode(mActionModeSearchCallback);
			break;
		case R.id.action_messages_audio_call:
			makeCall(false);
			break;
		case R.id.action_messages_video_call:
			makeCall(true);
			break;
		case R.id.action_messages_add:
			contactAdd();
			break;
		case R.id.action_messages_edit:
			contactDetails(mContact);
			break;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected int getLayout() {

		return R.layout.messages;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader loader = null;
		// Ids 1 and 2 both count rows up to a timestamp and differ only in onLoadFinished (smooth
		// scroll or instant selection). Id 3 searches newer rows and id 4 older rows. Any other id
		// returns null.
		switch (id) {
		case 0:
			loader = new CursorLoader(getActivity(), Message.CONTENT_URI, Message.PROJECTION, "number=?", new String[] { getReceiverUri().getSearchEventReference() }, "timestamp");
			break;
		case 1:
			// If the argument is absent, the timestamp defaults to -1.
			long forwardTimestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
			loader = new CursorLoader(getActivity(), Message.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION, new String[] { String.valueOf(forwardTimestamp), getReceiverUri().getSearchEventReference() }, "timestamp");
			break;
		case 2:
			long backTimestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
			loader = new CursorLoader(getActivity(), Message.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION, new String[] { String.valueOf(backTimestamp), getReceiverUri().getSearchEventReference() }, "timestamp");
			break;
		case 3:
			long nextStartTimestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String nextSearchText = args.getString("EXTRA_SEARCH_TEXT");
			// The search text is wrapped in % for substring matching and repeated once for each of
			// the six subtype clauses.
			loader = new CursorLoader(getActivity(), Message.CONTENT_URI, SEARCH_PROJECTION, NEXT_SEARCH_SELECTION, new String[] { String.valueOf(nextStartTimestamp), getReceiverUri().getSearchEventReference(), "%" + nextSearchText + "%",
					"%" + nextSearchText + "%", "%" + nextSearchText + "%", "%" + nextSearchText + "%", "%" + nextSearchText + "%", "%" + nextSearchText + "%" }, "timestamp");
			break;
		case 4:
			long previewStartTimestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String previewSearchText = args.getString("EXTRA_SEARCH_TEXT");
			loader = new CursorLoader(getActivity(), Message.CONTENT_URI, SEARCH_PROJECTION, PREVIEW_SEARCH_SELECTION, new String[] { String.valueOf(previewStartTimestamp), getReceiverUri().getSearchEventReference(), "%" + previewSearchText + "%",
					"%" + previewSearchText + "%", "%" + previewSearchText + "%", "%" + previewSearchText + "%", "%" + previewSearchText + "%", "%" + previewSearchText + "%" }, "timestamp");
			break;
		}

		return loader;
	}

	@Override
	protected void sendTyping(final boolean isTyping) {

		// Receivers flagged external get no typing notices. For the others, the INFO is sent on
		// the SipService when the executor runs the task.
		if (!getReceiverUri().isExternal()) {
			ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {

				@Override
				public void run(SipService service) {

					if (isTyping) {
						service.sendInfo(TYPING_START, getReceiverUri().buildFormattedUri(), "info/typing+xml", null);
					} else {
						service.sendInfo(TYPING_STOP, getReceiverUri().buildFormattedUri(), "info/typing+xml", null);
					}

				}
			});
		}

	}

	@Override
	protected IEntryTypeProvider getEntryTypeProvider() {

		return new MessageEntryTypeProvider();
	}

	/**
	 * A contact counts only when one is present and its id is not -1.
	 */
	protected boolean isContact() {

		return mContact != null && mContact.getId() != -1;
	}

	@Override
	protected int getMessagesType() {

		return 3;
	}

	@Override
	protected void requestMessageActionPicker() {
		// External receivers cannot use the action picker; they get a toast built with the app
		// name instead.
		if (!getReceiverUri().isExternal()) {
			hideKeyboard();
			resolverShowDismissMessageActionPicker();

		} else {
			String message = String.format(getString(R.string.message_not_vippie), getString(R.string.app_name));
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}

	}

	private void contactAdd() {

		// The handler is kept so that onActivityResult can forward the phone book result to it.
		mPhoneBookActionsHandler = new AddNewContactAction().setData(getReceiverUri().getDisplayName(), null).perform(this);
	}

	protected void contactDetails(Contact contact) {

		Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	private void setupContact(Intent intent) {

		// Arguments take precedence over the activity intent. If neither holds a contact, a lookup
		// by the receiver's contact reference is tried, and mContact may still end up null.
		if (getArguments() != null) {
			mContact = getArguments().getParcelable("EXTRA_CONTACT");
		} else {
			mContact = intent.getParcelableExtra("EXTRA_CONTACT");
		}

		if (mContact == null) {

			mContact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(getReceiverUri().getSearchContactReference(), false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The contact is resolved before the share, attachment and text extras of the intent are
		// handled, and this runs on each view creation.
		setupContact(getActivity().getIntent());
		handleShareIntent(getActivity().getIntent());
		handleAttachmentExtra(getActivity().getIntent());
		handleTextExtra(getActivity().getIntent());
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected EventData newOutgoingData(String receiver, int subType) {
		// The outgoing data gets a thread built from the contact when one is known, otherwise
		// named after its display name. Null data is returned unchanged.
		EventData data = super.newOutgoingData(receiver, subType);
		if (data != null) {
			if (mContact != null) {
				data.setThread(ThreadData.newInstanceFromContact(data, mContact));
			} else {
				data.setThread(new ThreadData(data, data.getDisplayName()));
			}
		}
		return data;
	}

	@Override
	protected void makeCall() {
		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), mContact, true);

	}

	@Override
	protected void makeCall(boolean haveVideoCapabilities) {

		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), mContact, haveVideoCapabilities);
	}

	@Override
	protected void sendSimpleMessage(String message) {

		// If the pay check returns true, the receiver is flagged external before its URI is
		// formatted into the new message.
		if (isLastPayMessage()) {
			getReceiverUri().setExternal(true);
		}

		MessageEventData messageData = MessageEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), message, mContact);
		messageData.setEventDataReplay(eventDataReplay);

		// A message to a contact whose first buddy phone reports it has blocked you is saved with
		// status -2.
		if (mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou()) {
			messageData.setStatus(-2);
		}

		messageData.saveForProcessing(getActivity());
		hideReplay();

	}

	@Override
	protected boolean checkIsBlocked() {

		return mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou();
	}

	private boolean isLastPayMessage() {

		// This reads the pay column of the first row returned for the number. No sort order is
		// given, so which row that is depends on the provider; a value of 1 means true, and an
		// empty or null cursor gives false.
		Cursor cursor = getActivity().getContentResolver().query(Message.CONTENT_URI, new String[] { "pay" }, "number=?", new String[] { getReceiverUri().getSearchEventReference() }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int pay = cursor.getInt(0);
				return pay == 1;
			}
		} finally {
			// The cursor is closed in the finally block, so it is also closed on the early return.
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		switch (loader.getId()) {
		case 0:
			super.onLoadFinished(loader, cursor);
			// Each load of the thread marks its unread incoming messages as read.
			markMessagesAsRead();
			break;
		case 1:
			if (cursor.moveToFirst()) {
				// The position is the event count plus the distinct date count minus one.
				// stopLoading keeps later data changes from repeating the jump.
				getListView().smoothScrollToPosition((cursor.getInt(0) + cursor.getInt(1)) - 1);
			}
			loader.stopLoading();
			break;
		case 2:
			if (cursor.moveToFirst()) {
				getListView().setSelection((cursor.getInt(0) + cursor.getInt(1)) - 1);
			}
			loader.stopLoading();
			break;
		case 3:
			// Rows are in ascending timestamp order, so the first row is the nearest newer match.
			// Storing it in search_timestamp makes the next search continue from that point.
			if (cursor.moveToFirst()) {
				search_timestamp = cursor.getLong(0);
				Bundle data = new Bundle();
				data.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
				getLoaderManager().restartLoader(2, data, this);
			} else {
				Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
			}
			loader.stopLoading();
			break;
		case 4:
			// The last row is the newest of the older matches, so it is the nearest one before the
			// current timestamp.
			if (cursor.moveToLast()) {
				search_timestamp = cursor.getLong(0);
				Bundle data = new Bundle();
				data.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
				getLoaderManager().restartLoader(2, data, this);
			} else {
				Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
			}
			loader.stopLoading();
				break;
		}
	}

	private void markMessagesAsRead() {

		Cursor cursor = getActivity().getContentResolver().query(Message.CONTENT_URI, Message.PROJECTION, MARK_AS_READ_WHERE, new String[] { getReceiverUri().getSearchEventReference() }, null);
		// The update only runs when at least one unread incoming row exists. Otherwise the cursor
		// is just closed.
		if (cursor != null && cursor.moveToFirst()) {

			Log.d("markMessageAsRead count:" + cursor.getCount());
			cursor.close();

			ContentValues values = new ContentValues();
			// Both branches clear new and set dirty; state is set to 1 only when read receipts are
			// enabled.
			if (VippieApplication.getSettings().isReadReceiptsEnabled()) {
				values.put("new", 0);
				values.put("state", 1);
				values.put("dirty", 1);
			} else {
				values.put("new", 0);
				values.put("dirty", 1);
			}
			/* Mark messages as read */
			getActivity().getContentResolver().update(Message.CONTENT_URI, values, MARK_AS_READ_WHERE, new String[] { getReceiverUri().getSearchEventReference() });
		} else if (cursor != null) {
			cursor.close();
		}

	}

	@Override
	protected Uri getBackgroundUriPath() {
		 // The background image comes from the policy fetched for the user part of the receiver's
		 // URI.
		 return new PoliciesRepository().fetch(getReceiverUri().buildFormattedUri().getUser(), 0).getBackgroundImageUri();
	}
   
	@Override
	protected Contact getCurrentContact() {
		
		return mContact;
	}

	/**
	 * The provider gives each message sub-event type two list view types, one per direction.
	 */
	public static class MessageEntryTypeProvider implements IEntryTypeProvider {

		/**
		 * Insertion order is kept, so the indices in sEventsList match the order in which
		 * getEventTypeMap returns entries.
		 */
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		static final List<Integer> sEventsList;

		static {
			// The map is filled once, when the class is loaded, from the factory map in its
			// iteration order.
			for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet()) {

				sEventsMap.put(entry.getKey(), entry.getValue().getEntry());
			}

			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		protected MessageEntryTypeProvider() {

		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {

			return sEventsMap.values();
		}

		// two view types per event type, selected by the direction column
		@Override
		public int getViewTypeCount() {

			return sEventsMap.size() * 2;
		}

		@Override
		public ViewMode getViewMode() {

			return ViewMode.IN_THREAD;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer context) {

			// The type argument is ignored and the context is used as the key. An unknown context
			// returns null.
			return sEventsMap.get(context);
		}

		@Override
		public int getIndexOfType(Integer type, Integer context, Cursor cursor) {
		
			// The context must be a key of the map, and the direction must be 0 or 1, to stay below
			// getViewTypeCount. For example, index 2 with direction 1 gives view type 5.
			return sEventsList.indexOf(context) * 2 +
					            cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
		}

	}

}
