/*
 * Loads every phone-related data row from the device contacts in one query and groups the rows
 * into PhoneBookContact objects, which callers then filter. newInstanceWithAllContact creates the
 * collector and runs the query. newContact fills the list and the id map together, so both hold
 * the same objects. The filter methods read only what addPhone built: the PBX flag and the foreign
 * versus own ids of each number. getAllContacts returns the internal list itself, while the
 * filters return new lists.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhoneBookContactsCollector {

    /**
     * Contacts in query order, which is ascending contact id.
     */
    List<PhoneBookContact> contactsArray = new ArrayList<PhoneBookContact>();
    /**
     * The same contacts indexed by contact id for getContactById.
     */
    Map<Integer, PhoneBookContact> contactsByIdMap = new HashMap<Integer, PhoneBookContact>();

    public static PhoneBookContactsCollector newInstanceWithAllContact(Context context, Account account) {
        PhoneBookContactsCollector phoneBookContactsCollector = new PhoneBookContactsCollector();
        phoneBookContactsCollector.fetchAllNativePhones(context, account);
        return phoneBookContactsCollector;
    }

    private PhoneBookContact newContact(Integer contactId, String displayName) {
        PhoneBookContact contact = new PhoneBookContact(contactId, displayName);
        contactsArray.add(contact);
        contactsByIdMap.put(contactId, contact);
        return contact;
    }

    private void fetchAllNativePhones(Context context, Account account) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID,       // 0
                        ContactsContract.Data.RAW_CONTACT_ID,   // 1
                        ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
                        ContactsContract.CommonDataKinds.Phone.TYPE, // 3
                        ContactsContract.CommonDataKinds.Phone.LABEL, // 4
                        ContactsContract.Contacts.DISPLAY_NAME, // 5
                        ContactsContract.RawContacts.ACCOUNT_TYPE, // 6
                        ContactsContract.Data.MIMETYPE, // 7
                        ContactsContract.Data._ID // 8
                },
                ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?)",
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone",
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out",
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.video",
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out",
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message"
                },
                ContactsContract.Data.CONTACT_ID);
        // A null cursor leaves both collections empty.
        if (null == cursor) {
            return;
        }
        PhoneBookContact phoneBookContact = null;
        // Rows arrive sorted by CONTACT_ID, so a new PhoneBookContact starts only when the id
        // differs from the previous row; the initial -1 forces one on the first row. If rows of
        // one contact were not adjacent, that id would produce several objects and the map would
        // keep only the last.
        int contactID = -1;
        try {
            while (cursor.moveToNext()) {
                // SIM card contacts are skipped
                if ("vnd.sec.contact.sim".equals(cursor.getString(6))) {
                    continue;
                }
                String mimeType = cursor.getString(7);
                if (contactID != cursor.getInt(0)) {
                    contactID = cursor.getInt(0);
                    // The display name comes from the first kept row of each contact.
                    phoneBookContact = newContact(contactID, cursor.getString(5));
                }
                // Column indexes follow the projection order: number 2, type 3, label 4, account
                // type 6, data id 8 and raw contact id 1.
                phoneBookContact.addPhone(account, cursor.getString(2), cursor.getInt(3), cursor.getString(4), mimeType, cursor.getString(6), cursor.getLong(8), cursor.getInt(1));
            }
        } finally {
            // Closed in finally so the cursor is released even if addPhone throws partway through.
            cursor.close();
        }
    }

    @NonNull public List<PhoneBookContact> getAllContacts() {
        return contactsArray;
    }

    /**
     * Keeps only contacts whose PBX flag was never set by addPhone.
     */
    @NonNull public List<PhoneBookContact> getAllNativeContacts() {
        List<PhoneBookContact> nativeContacts = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact contact : contactsArray) {
            if (!contact.isPbxContact()) {
                nativeContacts.add(contact);
            }
        }
        return nativeContacts;
    }

    /**
     * Contacts with at least one number that has a native row (foreignId set) but no phone row
     * under the sync account (ourId still -1). The break adds each contact at most once, and PBX
     * contacts are not excluded here.
     */
    @NonNull public List<PhoneBookContact> getNoMatchedNativeNumbers() {
        List<PhoneBookContact> notMatchedContacts = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact contact : contactsArray) {
            for (Map.Entry<String, PhoneBookContact.PhoneIds> idsEntry : contact.getPhonesMap().entrySet()) {
                if (idsEntry.getValue().getForeignId() > -1 && idsEntry.getValue().getOurId() == -1) {
                    notMatchedContacts.add(contact);
                    break;
                }
            }
        }
        return notMatchedContacts;
    }

    /**
     * Non-PBX contacts with at least one number lacking a native phone row, for example a number
     * known only through the custom MIME rows or the sync account's own phone row.
     */
    @NonNull public List<PhoneBookContact> getNoPairedNativeNumbers() {
        List<PhoneBookContact> pairedList = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact contact : contactsArray) {
            if (contact.isPbxContact()) { continue; }

            for (Map.Entry<String, PhoneBookContact.PhoneIds> idsEntry : contact.getPhonesMap().entrySet()) {
                if (idsEntry.getValue().getForeignId() == -1) {
                    pairedList.add(contact);
                    break;
                }
            }
        }
        return pairedList;
    }

    public boolean isEmpty() {
        return contactsArray.isEmpty();
    }

    /**
     * Returns null for an id not seen in the query, including contacts whose only rows were
     * skipped as SIM entries.
     */
    public PhoneBookContact getContactById(Integer contactId) {
        return contactsByIdMap.get(contactId);
    }

}
