package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.contacts.sync.BatchOperation;

/**
 * Writes the raw contacts of the app's account. Besides names, e-mail, postal, photo and group
 * rows, an app user's number is a Phone row (SYNC1 = login, SYNC2 = number as in the phone book,
 * SYNC3 = "1" when the user blocked it) plus action rows of the app's own MIME types, which the
 * system contacts app shows as buttons: DATA1 number, DATA2 login, DATA3 number shown, DATA4 type,
 * DATA5 label, DATA6 number as in the phone book.
 */
public class ContactOperations {

	public static final String MIME_PHONE = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone";
	public static final String MIME_PHONE_OUT = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out";
	public static final String MIME_VIDEO = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.video";
	public static final String MIME_MESSAGE = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message";
	public static final String MIME_MESSAGE_OUT = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out";

	/**
	 * An action row as its launchers read it: 0 contact id, 1 login, 2 number, 3 shown number, 4 type, 5 label.
	 */
	public static final String[] BUDDY_CONTACT_PROJECTION = { Data.CONTACT_ID, Data.DATA2, Data.DATA1, Data.DATA3,
			Data.DATA4, Data.DATA5 };

	private final BatchOperation mBatch;
	private final long mRawContactId;
	private final int mBackReference;
	private final boolean mIsNew;
	private final boolean mIsPbx;

	private ContactOperations(long rawContactId, int backReference, boolean isNew, boolean isPbx,
			BatchOperation batch) {
		mRawContactId = rawContactId;
		mBackReference = backReference;
		mIsNew = isNew;
		mIsPbx = isPbx;
		mBatch = batch;
	}

	/**
	 * Queues a new raw contact in the account. sourceId is the server's key (the login);
	 * isPhoneBook is false for a contact of the company directory, whose numbers get the
	 * "Vippie:" label.
	 */
	public static ContactOperations createNewContact(Account account, String sourceId, String syncData,
			boolean isPhoneBook, BatchOperation batch) {
		ContactOperations ops = new ContactOperations(-1, batch.size(), true, !isPhoneBook, batch);
		batch.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
				.withValue(RawContacts.ACCOUNT_NAME, account.name)
				.withValue(RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(RawContacts.SOURCE_ID, sourceId)
				.withValue(RawContacts.SYNC1, syncData)
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
				.build());
		return ops;
	}

	public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batch) {
		return new ContactOperations(rawContactId, -1, false, false, batch);
	}

	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
		return ContentProviderOperation.newDelete(asSyncAdapter(uri)).withYieldAllowed(true);
	}

	private static Uri asSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	private ContentProviderOperation.Builder newInsert(String mimeType) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
				.withValue(Data.MIMETYPE, mimeType);
		if (mIsNew) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
		}
		return builder;
	}

	private void add(ContentProviderOperation.Builder builder) {
		mBatch.add(builder.build());
	}

	public void addName(String displayName) {
		if (!TextUtils.isEmpty(displayName)) {
			add(newInsert(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, displayName));
		}
	}

	public void addName(String firstName, String lastName, String login) {
		if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
			addName(login);
		} else {
			add(newInsert(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, firstName)
					.withValue(StructuredName.FAMILY_NAME, lastName));
		}
	}

	public void addEmail(String email) {
		if (!TextUtils.isEmpty(email)) {
			add(newInsert(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email).withValue(Email.TYPE, Email.TYPE_WORK));
		}
	}

	public void addCountry(String city, String country) {
		if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(country)) {
			add(newInsert(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.CITY, city)
					.withValue(StructuredPostal.COUNTRY, country));
		}
	}

	public void addGroupMember(int groupId) {
		add(newInsert(GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_SOURCE_ID, String.valueOf(groupId)));
	}

	public void addPhone(String number, String originalNumber, int type, String login, boolean external) {
		ContentProviderOperation.Builder builder = newInsert(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
				.withValue(Data.SYNC2, originalNumber);
		if (!external) {
			builder.withValue(Data.SYNC1, login);
			if (mIsPbx) {
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Vippie:" + login);
			}
		}
		add(builder);
	}

	private void addAction(String mimeType, String login, String originalNumber, String number, int type,
			String label) {
		add(newInsert(mimeType).withValue(Data.DATA1, number).withValue(Data.DATA2, login).withValue(Data.DATA3, number)
				.withValue(Data.DATA4, type).withValue(Data.DATA5, label).withValue(Data.DATA6, originalNumber));
	}

	/**
	 * The free call, video and chat buttons of an app user's number.
	 */
	public void addFreeActions(String login, String originalNumber, String number, int type, String label) {
		addAction(MIME_PHONE, login, originalNumber, number, type, label);
		addAction(MIME_VIDEO, login, originalNumber, number, type, label);
		addAction(MIME_MESSAGE, login, originalNumber, number, type, label);
	}

	/**
	 * The paid call and SMS buttons of a number.
	 */
	public void addPayActions(String originalNumber, String number, int type, String label) {
		addAction(MIME_PHONE_OUT, null, originalNumber, number, type, label);
		addAction(MIME_MESSAGE_OUT, null, originalNumber, number, type, label);
	}

	public void addPayActions(Phone phone) {
		addPayActions(phone.getNumber(), phone.getNumber(), phone.getType(), phone.getTypeName());
	}

	/**
	 * The paid call and SMS buttons of a phone book number, with the phone book contact's id in SYNC1.
	 */
	public void addPayActions(String number, long contactId) {
		add(newInsert(MIME_PHONE_OUT).withValue(Data.DATA1, number).withValue(Data.DATA3, number)
				.withValue(Data.DATA6, number).withValue(Data.SYNC1, String.valueOf(contactId)));
		add(newInsert(MIME_MESSAGE_OUT).withValue(Data.DATA1, number).withValue(Data.DATA3, number)
				.withValue(Data.DATA6, number).withValue(Data.SYNC1, String.valueOf(contactId)));
	}

	/**
	 * Keeps this raw contact and the given one (of the phone book) in one aggregate contact.
	 */
	public void addAgregationRule(long rawContactId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
				.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
				.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
		if (mIsNew) {
			builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, mBackReference);
		} else {
			builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, mRawContactId);
		}
		add(builder);
	}

	public void updateName(Uri uri, String oldFirstName, String firstName, String oldLastName, String lastName,
			String login) {
		if (!TextUtils.equals(oldFirstName, firstName) || !TextUtils.equals(oldLastName, lastName)) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(asSyncAdapter(uri));
			if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
				builder.withValue(StructuredName.DISPLAY_NAME, login);
			} else {
				builder.withValue(StructuredName.GIVEN_NAME, firstName).withValue(StructuredName.FAMILY_NAME, lastName);
			}
			add(builder);
		}
	}

	public void updateEmail(Uri uri, String oldEmail, String email) {
		if (!TextUtils.equals(oldEmail, email)) {
			add(ContentProviderOperation.newUpdate(asSyncAdapter(uri)).withValue(Email.DATA, email));
		}
	}

	public void updatePostal(Uri uri, String oldCity, String oldCountry, String city, String country) {
		if (!TextUtils.equals(oldCity, city) || !TextUtils.equals(oldCountry, country)) {
			add(ContentProviderOperation.newUpdate(asSyncAdapter(uri)).withValue(StructuredPostal.CITY, city)
					.withValue(StructuredPostal.COUNTRY, country));
		}
	}

	public void addDeleteOp(Uri uri) {
		add(newDeleteCpo(uri));
	}

	/**
	 * The avatar row: PHOTO holds the picture, SYNC2 the server's avatar time stamp.
	 */
	public void addPhoto(byte[] photo, String login, long timestamp) {
		add(newInsert(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).withValue(Data.SYNC1, login)
				.withValue(Data.SYNC2, String.valueOf(timestamp)));
	}

	public void updatePhoto(Uri uri, byte[] photo, String login, long timestamp, int contactId) {
		add(ContentProviderOperation.newUpdate(asSyncAdapter(uri)).withValue(Photo.PHOTO, photo)
				.withValue(Data.SYNC1, login).withValue(Data.SYNC2, String.valueOf(timestamp)));
	}

	/**
	 * Marks the phone's app row as blocked or not, and the phone itself.
	 */
	public void updateBlockPhone(Phone phone, boolean blocked, Contact contact) {
		add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
				.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC1 + "=?",
						new String[] { String.valueOf(mRawContactId),
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone.getLogin() })
				.withValue(Data.SYNC3, blocked ? "1" : "0"));
		phone.setBlocked(blocked);
	}
}
