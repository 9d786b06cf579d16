/*
 * Contact picker that opens a message thread with the chosen person and then finishes itself. The
 * launching intent sets the contact filter and a free flag. In free mode a contact is picked and
 * its first buddy phone is used. Otherwise a phone number is picked, which must be GSM-callable
 * and is marked external before the messages screen opens.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;

public class MessageCreateActivity 
extends InnerActivity 
implements ContactsCursorFragmentAbstract.IContactNumberChoose, ContactsCursorFragmentAbstract.IPhoneNumberChoose 
{
	
	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_CHAT_FREE = "free";

	private ContactsFilter contactsFilter = ContactsFilter.BUDDY;
	private boolean isFree = true;

	public static Intent newInstance(Context context, ContactsFilter filter, boolean isFree) {
		Intent intent = new Intent(context, MessageCreateActivity.class);
		// The filter travels as its ordinal and onCreate reads it back through values(), so sender
		// and receiver depend on the same enum order.
		intent.putExtra(EXTRA_TYPE, filter.ordinal());
		intent.putExtra(EXTRA_CHAT_FREE, isFree);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Falls back to BUDDY and to free mode when the extras are absent.
		contactsFilter = ContactsFilter.values()[getIntent().getIntExtra(EXTRA_TYPE, ContactsFilter.BUDDY.ordinal())];
		isFree = getIntent().getBooleanExtra(EXTRA_CHAT_FREE, true);
		// Both fields are assigned before super.onCreate so they already hold the intent's values
		// during the superclass's creation work.
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getName() {
		return getString(R.string.menu_new_msg);
	}

	@Override
	public Fragment getFragment() {
		if(isFree)
			return ContactsListFragment.newInstance(contactsFilter, ContactMode.PICK_CONTACT_ID, false);
		else
			return ContactsListFragment.newInstance(contactsFilter, ContactMode.PICK_PHONE_NUMBER, false);
	}

	@Override
	public void onContactChosen(long contactId, String displayName) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		Phone buddyPhone = contact.getFirstBuddyPhone();
		// A contact without a buddy phone does nothing, and the picker stays open for another
		// choice.
		if(buddyPhone!=null)
		{
			startActivity(MessagesFragmentActivity.newInstance(this, buddyPhone, contact));
			finish();
		}
	}

	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isInRoster, Contact contact) {
		if(sipUri.isGsmCallable()){
			// The external flag is set on a new SipUri built from the chosen one and not on the
			// one that was passed in.
			SipUri newSip = new SipUri(sipUri);
			newSip.setExternal(true);
			startActivity(MessagesFragmentActivity.newInstance(this, newSip, contact));
			finish();
		}else{
			// A number that cannot be called over GSM only shows an alert and keeps the picker
			// open.
			Toast.makeText(getContext(), R.string.contact_not_gsm_callable_alert, Toast.LENGTH_LONG).show();
		}
	}
}
