/*
 * Shows the message thread of one group chat, keyed by the group chat id from getReceiverUri, on
 * top of BaseMessagesFragment. Loaders with ids 0 to 4 share one pair of callbacks. Loader 0 loads
 * the thread and then marks new incoming messages as read. Loaders 1 and 2 count rows up to a
 * timestamp to scroll or jump to that row. Loaders 3 and 4 search forward or backward for text and
 * restart loader 2 at the match's timestamp. The group membership status, read fresh from
 * GroupEntityImpl each time, locks the bottom bar after leaving or deletion and gates the
 * attachment picker.
 */
package unique.packagename.messages;

import android.content.ContentValues;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.messages.groupchat.GroupEntityImpl;

public class GroupChatFragment extends BaseMessagesFragment {

	private final static String[] SEARCH_PROJECTION = new String[] {"timestamp"};

	/**
	 * Matches events earlier than a timestamp in one group. Each pattern is tested against one
	 * data column and only for the subtype paired with it. The six LIKE placeholders are bound in
	 * the order listed, after the timestamp and the group id.
	 */
	private final static String PREVIEW_SEARCH_SELECTION = "timestamp< ? AND number=? AND (" +
		"(data1 like ? AND subtype==0 ) OR " +
		"(data5 like ? AND subtype==6 ) OR " +
		"(data1 like ? AND subtype==7 ) OR " +
		"(data5 like ? AND subtype==2 ) OR " + 
		"(data5 like ? AND subtype==3 ) OR " +
		"(data2 like ? AND subtype==5 ))";
	
	/**
	 * Same as PREVIEW_SEARCH_SELECTION but for later timestamps, so onCreateLoader must again bind
	 * exactly eight arguments.
	 */
	private final static String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND (" +
		"(data1 like ? AND subtype==0 ) OR " +
		"(data5 like ? AND subtype==6 ) OR " +
		"(data1 like ? AND subtype==7 ) OR " +
		"(data5 like ? AND subtype==2 ) OR " + 
		"(data5 like ? AND subtype==3 ) OR " +
		"(data2 like ? AND subtype==5 ))";	
	
    private LinearLayout mBottomBarBlockedContainer;
    private LinearLayout mBottomBarContainer; 
	
	/**
	 * Selects every event of the group at or before a timestamp, so the counts below include the
	 * target event itself.
	 */
	private final static String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=?";
	/**
	 * Direction 1 marks incoming rows, matching the odd view types in the entry type provider, so
	 * only unread incoming messages are affected.
	 */
	private final static String MARK_AS_READ_WHERE = "number=? AND direction=1 AND new=1";
	
	/**
	 * onLoadFinished adds the event count to the count of distinct dates and subtracts one to get
	 * a zero-based list position. For example, 10 events spread over 3 dates give position 12.
	 */
	private static final String[] PROJECTION_COUNT = {"count(events._id)" ,
		"count(DISTINCT date)"}; 
	
	/**
	 * Returns null when no group is stored for the id. Callers treat null as neither locked nor
	 * JOINED.
	 */
	private GroupChatMemberData.Status getGroupStatus() {
		
		GroupChatThreadData ct = GroupEntityImpl.getInstance().fetchGroup(getContext(), getReceiverUri().getGroupChatId());
		
		if(ct != null)
			return ct.getStatus();
		
		return null;
	}

	@Override
	protected IEntryTypeProvider getEntryTypeProvider() {
		return new GroupChatEntryTypeProvider();
	}
	
	@Override
	protected void sendTyping(boolean isTyping) {
		
	}
	
	@Override
	protected void sendSimpleMessage(String body) {
		
		// The reply target is attached before saving, so it is stored with the message; the reply
		// preview is hidden only afterwards.
		GroupChatEventData data = GroupChatEventData.newOutgoingMessage(getReceiverUri(), body);
		
		data.setEventDataReplay(eventDataReplay);
		data.saveForProcessing(getActivity());
		hideReplay();
	}

	
	public GroupChatFragment() {
		
	}
	
	@Override
	protected int getMessagesType() {
		// The same value is passed to the email forward intent in onOptionsItemSelected.
		return 4;
	}

	@Override
	protected Uri getBackgroundUriPath() {
		return new PoliciesRepository().fetch(getReceiverUri().getGroupChatId(), 1).getBackgroundImageUri();
	}
	
	@SuppressWarnings("static-access")
	public static String getVippieLogin() {
		// Returns the same settings user name as getLocalName.
		return VippieApplication.getSettings().getUserName();
	}

	@SuppressWarnings("static-access")
	public static String getLocalName() {
		return VippieApplication.getSettings().getUserName();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than 0 to 4 returns null. A missing timestamp extra defaults to -1.
		CursorLoader cursorLoader = null;
		
		switch (id) {
		case 0:
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.GroupChat.JOINED_PROJECTION,
			"number=?", new String[] { getReceiverUri().getGroupChatId() }, "timestamp");
			break;
		// Loaders 1 and 2 run the same count query; only onLoadFinished treats them differently,
		// scrolling smoothly for 1 and jumping for 2.
		case 1:{
			long timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION_COUNT,
					JUMP_TO_POSITION_SELECTION, new String[] { String.valueOf(timestamp), getReceiverUri().getGroupChatId() }, "timestamp");
			break;}
		case 2:{
			long timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION_COUNT,
					JUMP_TO_POSITION_SELECTION, new String[] { String.valueOf(timestamp), getReceiverUri().getGroupChatId() }, "timestamp");
			break;}
		case 3:{
			long timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String searchString = args.getString("EXTRA_SEARCH_TEXT");
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, 
			 SEARCH_PROJECTION, 
			 NEXT_SEARCH_SELECTION, 
			new String[] { String.valueOf(timestamp), getReceiverUri().getGroupChatId(), "%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%","%" + searchString + "%","%" + searchString + "%" }, 
			"timestamp");
			break;}
		case 4:{
			long timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
			String searchString = args.getString("EXTRA_SEARCH_TEXT");
			cursorLoader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, 
			 SEARCH_PROJECTION, 
			 PREVIEW_SEARCH_SELECTION, 
			new String[] { String.valueOf(timestamp), getReceiverUri().getGroupChatId(), "%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%","%" + searchString + "%","%" + searchString + "%" }, 
			"timestamp");
			break;}
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Every load except id 0 is one-shot and calls stopLoading, so later content changes do
		// not redeliver it and move the list again.
		switch (loader.getId()) {
			case 0:
				super.onLoadFinished(loader, cursor);
				// Runs on every reload of the thread, so messages arriving while the screen is
				// open are marked read as well.
				markMessagesAsRead();
			break; 
			case 1:{
				if (cursor.moveToFirst()){
					getListView().smoothScrollToPosition(cursor.getInt(0) + cursor.getInt(1)-1);
				}
				loader.stopLoading();
				break;
			}
			case 2:{
				if (cursor.moveToFirst()){
					getListView().setSelection(cursor.getInt(0) + cursor.getInt(1)-1);
				}
				loader.stopLoading();
				break;
			}
			case 3:{
				// Rows are sorted by ascending timestamp, so the first row is the nearest match
				// after the current search position.
				if (cursor.moveToFirst()){					
					// Stored so the next search step starts from this match instead of the
					// previous one.
					search_timestamp = cursor.getLong(0);
					Bundle args = new Bundle();
					args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(2, args, this);
				}	
				else {
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			}
			case 4:{
				// Rows before the timestamp are sorted ascending, so the last row is the nearest
				// earlier match.
				if (cursor.moveToLast()){					
					search_timestamp = cursor.getLong(0);
					Bundle args = new Bundle();
					args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(2, args, this);
				}	
				else {
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			}
		}
		
	}
	
	/**
	 * Queries first and updates only when at least one row matches, so an empty result issues no
	 * update. The cursor is closed on both branches.
	 */
	private void markMessagesAsRead() {
		Cursor cursor = getActivity().getContentResolver().query(EventsContract.GroupChat.CONTENT_URI, EventsContract.GroupChat.PROJECTION, MARK_AS_READ_WHERE, new String[] { getReceiverUri().getGroupChatId() }, null);
		if (cursor != null && cursor.moveToFirst()) {
			Log.d("markMessageAsRead count:" + cursor.getCount());
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("new", 0);
			values.put("state", 1);
			values.put("dirty", 1);
			getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, values, MARK_AS_READ_WHERE,
					new String[] { getReceiverUri().getGroupChatId() });
		} else if (cursor != null) {
			cursor.close();
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		GroupChatMemberData.Status status = getGroupStatus();
		
		// Only DELETED and LEFT lock the bottom bar. A null or any other status leaves it as it
		// is.
		if (status != null) {
			switch (status) {
			case DELETED:
			case LEFT:
				lockUi();
				break;
			default:
			}
		}
		
		// Handles any share intent carried by the host activity once the view exists.
		handleShareIntent(getActivity().getIntent());
    	
        return v;
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gc_messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Toggles the normal and the blocked bottom bar together, so exactly one shows. Both fields
	 * must first be set by initBasicWidgets.
	 */
	void lockUi() {
		
		mBottomBarContainer.setVisibility(View.GONE);
	    mBottomBarBlockedContainer.setVisibility(View.VISIBLE);
	}
	
	void unLockUi() {
		
		mBottomBarContainer.setVisibility(View.VISIBLE);
	    mBottomBarBlockedContainer.setVisibility(View.GONE);
	}
	
	@Override
	protected void initBasicWidgets(View view) {

		super.initBasicWidgets(view);
	    
	    mBottomBarBlockedContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_blocked_container);
	    mBottomBarContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_container);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
	        case R.id.action_messages_search:
	        	dismissLastExtraFragment();
	            ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeSearchCallback);
	            break;
	        case R.id.action_messages_attachment:
	        	requestMessageActionPicker();
	        	break;
            case R.id.action_messages_audio_call:
            	makeCall(false);
                break;
            case R.id.action_messages_email:
        		startActivity(EmailChatUtil.getEmailForwardIntent(getContext(), getReceiverUri(), 4, true));
				break;
        }
        // Handled items still fall through to the superclass, and its return value is what the
        // caller receives.
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void requestMessageActionPicker() {
		// Calling equals on the constant keeps a null status safe; every status other than JOINED,
		// null included, does nothing.
		if(GroupChatMemberData.Status.JOINED.equals(getGroupStatus())) {
			super.requestMessageActionPicker();
			resolverShowDismissMessageActionPicker();
		}
		
	}

	@Override
	protected boolean checkIsBlocked() {
		// Blocking for group chats is shown through lockUi, based on membership status, rather
		// than through this check.
		return false;
	}

	@Override
	protected Contact getCurrentContact() {
		// A group thread has no single contact, so null is returned here.
		return null;
	}


	@Override
	protected int getLayout() {
		return R.layout.groupchat_messages;
	}
}
