/*
 * Lets the user forward what another app shared to several chats at once. There are three
 * multi-pick tabs: recent threads, group chat threads and contacts with an app number. A send menu
 * item appears only while something is picked, and any selection change rebuilds the menu. On
 * send, each picked thread and contact gets one delivery, and then the activity finishes.
 */
package unique.packagename.messages.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.ShareForwardActivityAbstract;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;

/**
 * Sends what another app shared to the chats picked on three tabs (recent chats, group chats, app-user
 * contacts): its text as a message, a shared stream through each picked chat's screen (crop and upload).
 */
public class ShareMessagesActivity extends ShareForwardActivityAbstract implements ItemSelectionChangeListener {

	private static final int MENU_SEND = 1;

	private MsgThreadsFragment mRecent;
	private MsgThreadsFragment mGroupChats;
	private ContactsListFragment mContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so getPagesConfig already has its fragments if the base
		// class reads the pages there.
		mRecent = MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.MULTIPLE, false);
		mGroupChats = MsgThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.MULTIPLE, false);
		mContacts = ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactMode.PICK_MULTIPLE_VIPPIE_NUMBER, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public List<PageConfig> getPagesConfig() {
		// The tabs appear in this order: recent, group chats, contacts.
		return Arrays.asList(new PageConfig(this, mRecent, R.string.forward_tab_recent, R.drawable.messages_tab_selector),
				new PageConfig(this, mGroupChats, R.string.forward_tab_gc, R.drawable.ic_gc_left),
				new PageConfig(this, mContacts, R.string.forward_tab_contact, R.drawable.contacts_tab_selector));
	}

	@Override
	public String getName() {
		return getString(R.string.vippie_share);
	}

	@Override
	public void onItemSelectionStateChange() {
		// Rebuilds the options menu so that onCreateOptionsMenu counts the picks again.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send item is added only when at least one item is picked across the three tabs; with
		// none picked the menu has no send item.
		if (mRecent.getCheckedCount() + mGroupChats.getCheckedCount() + mContacts.getCheckedCount() > 0) {
			menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.vippie_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_SEND) {
			return super.onOptionsItemSelected(item);
		}
		// One message serves as the template. Each target saves the result of cloneDataToForward,
		// made with that target's own number, name and type.
		MessageEventData message = new MessageEventData();
		String text = getSharedText();
		message.setMessageBody(text);
		// a shared stream goes through the picked chat's own screen, which crops and uploads it
		Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// Recent and group chat picks are merged without removing duplicates, so a thread picked
		// on both tabs is delivered twice.
		List<EventData> threads = new ArrayList<EventData>(mRecent.getCheckedEvents());
		threads.addAll(mGroupChats.getCheckedEvents());
		for (EventData thread : threads) {
			// A stream wins: when one is present the text is not sent here, and the chat screen
			// receives only the stream.
			if (stream != null) {
				// Threads of type 4 open the group chat screen by the thread's number; every other
				// type opens the one-to-one screen by its remote SIP URI.
				startActivity((thread.getType() == 4 ? GroupChatActivity.newInstance(this, thread.getNumber())
						: MessagesFragmentActivity.newInstance(this, thread.getRemoteSipUri(), null)).putExtra(Intent.EXTRA_STREAM, stream));
			} else if (text.length() > 0) {
				message.cloneDataToForward(thread.getNumber(), thread.getDisplayName(), thread.getType()).saveForProcessing(this);
			}
		}
		for (Contact contact : mContacts.getCheckedContacts()) {
			// A contact without a buddy phone is skipped. A contact with one is sent the text with
			// event type 3.
			Phone phone = contact.getFirstBuddyPhone();
			if (phone != null && stream != null) {
				startActivity(MessagesFragmentActivity.newInstance(this, phone, contact).putExtra(Intent.EXTRA_STREAM, stream));
			} else if (phone != null && text.length() > 0) {
				message.cloneDataToForward(phone.getLogin(), contact.getDisplayName(), 3).saveForProcessing(this);
			}
		}
		// Finishes after all deliveries are started; the chat screens opened for streams stay on
		// the stack.
		finish();
		return true;
	}

	private String getSharedText() {
		// A missing extra becomes "", so the length checks in onOptionsItemSelected never see
		// null.
		CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
		return text != null ? text.toString() : "";
	}
}
