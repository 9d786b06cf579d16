// Replacement for ezvcard.android.ContactOperations (ez-vcard-android is not served): writes a VCard into the
// contacts provider as one raw contact of the given account, with its name, nickname, phones, e-mails, postal
// addresses, organisation and titles, web sites, notes, birthday, photo and X-ANDROID-CUSTOM rows, in one batch.
// Written for this project from its callers.
package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

public class ContactOperations {
	private final Context context;
	private final String accountName;
	private final String accountType;

	public ContactOperations(Context context, String accountName, String accountType) {
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType).withValue(RawContacts.ACCOUNT_NAME, accountName)
				.build());

		StructuredName n = vcard.getStructuredName();
		String displayName = vcard.getFormattedName() == null ? null : vcard.getFormattedName().getValue();
		if (displayName != null || n != null) {
			ContentProviderOperation.Builder name = row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
			if (n != null) {
				name.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGiven())
						.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamily())
						.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, join(n.getAdditional()))
						.withValue(CommonDataKinds.StructuredName.PREFIX, join(n.getPrefixes()))
						.withValue(CommonDataKinds.StructuredName.SUFFIX, join(n.getSuffixes()));
			}
			ops.add(name.build());
		}
		if (vcard.getNickname() != null) {
			for (String nick : vcard.getNickname().getValues()) {
				ops.add(row(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Nickname.NAME, nick).build());
			}
		}
		for (Telephone tel : vcard.getTelephoneNumbers()) {
			String number = tel.getText() != null ? tel.getText()
					: tel.getUri() != null ? tel.getUri().getNumber() : null;
			if (number != null) {
				ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, number)
						.withValue(CommonDataKinds.Phone.TYPE, phoneType(tel.getTypes())).build());
			}
		}
		for (Email email : vcard.getEmails()) {
			int type = email.getTypes().contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
					: email.getTypes().contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK
							: CommonDataKinds.Email.TYPE_OTHER;
			ops.add(row(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
					.withValue(CommonDataKinds.Email.TYPE, type).build());
		}
		for (Address a : vcard.getAddresses()) {
			int type = a.getTypes().contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
					: a.getTypes().contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK
							: CommonDataKinds.StructuredPostal.TYPE_OTHER;
			ops.add(row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredPostal.STREET, a.getStreetAddress())
					.withValue(CommonDataKinds.StructuredPostal.POBOX, a.getPoBox())
					.withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, a.getExtendedAddress())
					.withValue(CommonDataKinds.StructuredPostal.CITY, a.getLocality())
					.withValue(CommonDataKinds.StructuredPostal.REGION, a.getRegion())
					.withValue(CommonDataKinds.StructuredPostal.POSTCODE, a.getPostalCode())
					.withValue(CommonDataKinds.StructuredPostal.COUNTRY, a.getCountry())
					.withValue(CommonDataKinds.StructuredPostal.TYPE, type).build());
		}
		List<String> org = vcard.getOrganization() == null ? new ArrayList<String>()
				: vcard.getOrganization().getValues();
		List<Title> titles = vcard.getTitles();
		if (!org.isEmpty() || !titles.isEmpty()) {
			ops.add(row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Organization.COMPANY, org.isEmpty() ? null : org.get(0))
					.withValue(CommonDataKinds.Organization.DEPARTMENT, org.size() > 1 ? org.get(1) : null)
					.withValue(CommonDataKinds.Organization.TITLE, titles.isEmpty() ? null : titles.get(0).getValue())
					.build());
		}
		for (Url url : vcard.getUrls()) {
			ops.add(row(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Website.URL, url.getValue()).build());
		}
		for (Note note : vcard.getNotes()) {
			ops.add(row(CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Note.NOTE, note.getValue())
					.build());
		}
		if (vcard.getBirthday() != null && vcard.getBirthday().getDate() != null) {
			ops.add(row(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Event.START_DATE,
							new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(vcard.getBirthday().getDate()))
					.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
		}
		for (Photo photo : vcard.getPhotos()) {
			if (photo.getData() != null) {
				ops.add(row(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Photo.PHOTO, photo.getData()).build());
				break;
			}
		}
		for (AndroidCustomField custom : vcard.getProperties(AndroidCustomField.class)) {
			ContentProviderOperation.Builder b = row(custom.getMimeType());
			for (int i = 0; i < custom.getValues().size() && i < 15; i++) {
				b.withValue("data" + (i + 1), custom.getValues().get(i));
			}
			ops.add(b.build());
		}
		// Instant-messaging (IMPP) and RELATED properties are not written here, unlike
		// ez-vcard-android's ContactOperations, which turns them into Im and Relation rows.
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** A data row of the raw contact inserted first in the batch. */
	private static ContentProviderOperation.Builder row(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	private static int phoneType(Collection<TelephoneType> types) {
		boolean fax = types.contains(TelephoneType.FAX);
		if (types.contains(TelephoneType.CELL)) {
			return CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (types.contains(TelephoneType.HOME)) {
			return fax ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_HOME;
		} else if (types.contains(TelephoneType.WORK)) {
			return fax ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_WORK;
		} else if (types.contains(TelephoneType.PAGER)) {
			return CommonDataKinds.Phone.TYPE_PAGER;
		} else if (fax) {
			return CommonDataKinds.Phone.TYPE_OTHER_FAX;
		}
		return CommonDataKinds.Phone.TYPE_OTHER;
	}

	private static String join(List<String> parts) {
		return parts == null || parts.isEmpty() ? null : TextUtils.join(" ", parts);
	}
}
