/*
 * Builds a vCard from the picked phone book contact in onCreate and shows its name and numbers. On
 * send, it writes the card into a new outgoing contact card event that is saved for processing.
 * The extras set by newInstance are the chat's SIP URI, the event type, the replied event and the
 * chat contact. Apart from the id and lookup key, these extras are read only at send time. mVCard
 * links the two steps, so onSendClick relies on onCreate having found a contact. The result is
 * RESULT_CANCELED when no contact is found and RESULT_OK after a send.
 */
package unique.packagename.contacts.vcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.util.LinkedHashSet;
import java.util.Set;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

/**
 * Shows the phone book contact picked in a chat as the card that will be sent (name and numbers)
 * and, on send, saves a contact card event (vCard text, with the app id of a buddy) for the chat.
 */
public class CreateVcardFromContactActivity extends VippieActionBarActivity {

	private static final String EXTRA_CONTACT_ID = "contact_id";
	private static final String EXTRA_LOOKUP_KEY = "contact_lookup_key";
	private static final String EXTRA_SIP_URI = "sip_uri";
	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_REPLAY_MESSAGE = "replay_message";
	private static final String EXTRA_CONTACT = "contact";

	private VCard mVCard;

	public static Intent newInstance(Context context, long contactId, String lookupKey, SipUri sipUri, int type, EventData replayEvent, Contact contact) {
		Intent intent = new Intent(context, CreateVcardFromContactActivity.class);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		intent.putExtra(EXTRA_LOOKUP_KEY, lookupKey);
		intent.putExtra(EXTRA_SIP_URI, sipUri);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_REPLAY_MESSAGE, replayEvent);
		intent.putExtra(EXTRA_CONTACT, contact);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_vcard_from_contact);

		long contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
		// A missing contact id extra reads as -1. In that case the contact is fetched by its
		// lookup key instead.
		Contact picked = contactId >= 0
				? ContactsDAOProvider.getProvider().fetchByContactId(contactId)
				: ContactsDAOProvider.getProvider().fetchByLookupKey(getIntent().getStringExtra(EXTRA_LOOKUP_KEY));
		if (picked == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mVCard = new VCard();
		mVCard.setFormattedName(picked.getDisplayName());
		// The LinkedHashSet drops repeated numbers but keeps their first order. For example,
		// phones "123", "456", "123" become "123" and "456", both on the card and on screen.
		Set<String> numbers = new LinkedHashSet<>();
		for (Phone phone : picked.getPhones()) {
			numbers.add(phone.getNumber());
		}
		for (String number : numbers) {
			mVCard.addTelephoneNumber(number);
		}
		// Only the login of the first buddy phone goes on the card, as X-LOGIN.
		Phone buddy = picked.getFirstBuddyPhone();
		if (buddy != null) {
			mVCard.addProperty(new IdCustomField(buddy.getLogin()));
		}

		((TextView) findViewById(R.id.name)).setText(picked.getDisplayName());
		((TextView) findViewById(R.id.numbers)).setText(android.text.TextUtils.join("\n", numbers));
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClick();
			}
		});
	}

	final void onSendClick() {
		// The SIP URI extra must be present here, because it is used without a null check.
		SipUri sipUri = getIntent().getParcelableExtra(EXTRA_SIP_URI);
		Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
		// Registering IdentifierCustomFieldScribe lets the writer output the IdCustomField as an
		// X-LOGIN line.
		String vCard = Ezvcard.write(mVCard).register(new IdentifierCustomFieldScribe()).go();
		EventData data = ContactVCardEventData.newOutgoingVCard(sipUri.buildFormattedUri(), vCard);
		// The type extra defaults to 0 when it is missing.
		data.setType(getIntent().getIntExtra(EXTRA_TYPE, 0));
		data.setEventDataReplay((EventData) getIntent().getParcelableExtra(EXTRA_REPLAY_MESSAGE));
		// The event is marked BLOCKED when the chat contact's first buddy phone reports that the
		// user is blocked. The event is still saved.
		if (contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou()) {
			data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
		}
		// This marks the event dirty and clears its process timestamp, so EventsService picks it
		// up to send.
		data.saveForProcessing(this);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public String getName() {
		return getString(R.string.vippie_share);
	}
}
