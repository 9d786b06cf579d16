/*
 * Gathers, for each device contact, the data rows found for each of its phone numbers, grouped by
 * normalized number so that a native phone row and the app's own MIME-typed rows for the same
 * number end up in one PhoneIds record. addPhone is called once per data row, and the row's MIME
 * type picks which id field it fills. For plain phone rows, it also checks whether the row's
 * account type matches the sync account. Phone rows from that account set the contact's own raw
 * contact id and may flag it as a PBX contact, while rows from other accounts record the foreign
 * id, label and type. A separate static parser turns a JSON delta payload into PhoneDelta records
 * of one given type.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookContact {

    /**
     * Row ids held for one normalized number. Each id stays -1 until addPhone sees a row of that
     * kind, so -1 means no such row, and the collector's filters compare against it.
     */
    static class PhoneIds {

        private String phoneLabel;
        /**
         * Number text as first seen, before normalization; later rows for the same normalized key
         * do not replace it.
         */
        private String originalNumber;
        /**
         * Data row id of the phone entry owned by another account; rawContactId, phoneType and
         * phoneLabel are set together with it and describe that same entry.
         */
        private long foreignId = -1;
        private long ourMimeTypedAudioId = -1;
	private long ourMimeTypedAudioOutId = -1;
        private long ourMimeTypedVideoId = -1;
        private long ourMimeTypedMessageId = -1;
        private long ourMimeTypedMessageOutId = -1;
        /**
         * Data row id of the phone entry stored under the sync account's own account type.
         */
        private long ourId = -1;
        /**
         * Raw contact of the foreign phone entry only; the contact-level rawContactId field holds
         * the sync account's raw contact instead.
         */
        private long rawContactId = -1;
        private int phoneType;

        public int getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(int phoneType) {
            this.phoneType = phoneType;
        }

        public String getPhoneLabel() {
            return phoneLabel;
        }

        public void setPhoneLabel(String phoneLabel) {
            this.phoneLabel = phoneLabel;
        }

        public String getOriginalNumber() {
            return originalNumber;
        }

        public long getForeignId() {
            return foreignId;
        }

        public void setForeignId(long foreignId) {
            this.foreignId = foreignId;
        }

        public long getOurId() {
            return ourId;
        }

        public void setOurId(long ourId) {
            this.ourId = ourId;
        }

        public long getOurMimeTypedAudioId() {
            return ourMimeTypedAudioId;
        }

        public void setOurMimeTypedAudioId(long ourMimeTypedAudioId) {
            this.ourMimeTypedAudioId = ourMimeTypedAudioId;
        }
	    public void setOurMimeTypedAudioOutId(long ourMimeTypedAudioOutId) {
		this.ourMimeTypedAudioOutId = ourMimeTypedAudioOutId;
		}
	    public long getOurMimeTypedAudioOutId() {
		return ourMimeTypedAudioOutId;
		}
        public long getOurMimeTypedVideoId() {
            return ourMimeTypedVideoId;
        }

        public void setOurMimeTypedVideoId(long ourMimeTypedVideoId) {
            this.ourMimeTypedVideoId = ourMimeTypedVideoId;
        }

        public long getOurMimeTypedMessageId() {
            return ourMimeTypedMessageId;
        }

        public void setOurMimeTypedMessageId(long ourMimeTypedMessageId) {
            this.ourMimeTypedMessageId = ourMimeTypedMessageId;
        }

        public long getOurMimeTypedMessageOutId() {
            return ourMimeTypedMessageOutId;
        }

        public void setOurMimeTypedMessageOutId(long ourMimeTypedMessageOutId) {
            this.ourMimeTypedMessageOutId = ourMimeTypedMessageOutId;
        }

        public void setOriginalNumber(String originalNumber) {
            this.originalNumber = originalNumber;
        }

        public void setRawContactId(long rawContactId) {
            this.rawContactId = rawContactId;
        }

        public long getRawContactId() {
            return rawContactId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneIds{");
            sb.append("foreignId=").append(foreignId);
            sb.append(", ourId=").append(ourId);
            sb.append(", ourMimeTypedAudioId=").append(ourMimeTypedAudioId);
            sb.append(", ourMimeTypedAudioOutId=").append(ourMimeTypedAudioOutId);
            sb.append(", ourMimeTypedVideoId=").append(ourMimeTypedVideoId);
            sb.append(", ourMimeTypedMessageId=").append(ourMimeTypedMessageId);
            sb.append(", ourMimeTypedMessageOutId=").append(ourMimeTypedMessageOutId);
            sb.append(", phoneType=").append(phoneType);
            sb.append(", phoneLabel='").append(phoneLabel).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Stays -1 until a phone row from the sync account's type is added; if several such rows
     * arrive, the last one wins.
     */
    private long contactId = -1;
    private long rawContactId = -1;
    private String displayName = "";
    /**
     * Keyed by the normalized number, so rows whose numbers normalize to the same string share one
     * PhoneIds.
     */
    private Map<String, PhoneIds> phones = new HashMap<>();
    /**
     * Set when a sync-account phone row carries a label with the prefix checked in addPhone;
     * nothing resets it to false.
     */
    private boolean isPbxContact = false;

    PhoneBookContact(long contactId, String displayName) {
        this.contactId = contactId;
        this.displayName = displayName;
    }

    public void addPhone(final Account account, final String number, final int phoneType, final String phoneTypeName,
                         final String mimeType, final String accountType, final long dataId, final long rawContactId) {
        // Several rows can merge into one PhoneIds through the normalized key, but only the first
        // row's raw text is kept as originalNumber.
        String normalizedPhone = PhoneNumberVippie.normalizeNumber(number);
        PhoneIds ids = phones.get(normalizedPhone);
        if(ids == null) {
            ids = new PhoneIds();
            ids.setOriginalNumber(number);
            phones.put(normalizedPhone, ids);
        }
        // Each of the five custom MIME types fills its own id slot, and a later row of the same
        // type overwrites the earlier id. A MIME type matching none of the six cases sets nothing,
        // though the empty PhoneIds created above stays in the map.
        switch (mimeType) {
            case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone":
                ids.setOurMimeTypedAudioId(dataId);
                break;
            case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out":
                ids.setOurMimeTypedAudioOutId(dataId);
                break;
            case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.video":
                ids.setOurMimeTypedVideoId(dataId);
                break;
            case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message":
                ids.setOurMimeTypedMessageId(dataId);
                break;
            case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out":
                ids.setOurMimeTypedMessageOutId(dataId);
                break;
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                // Plain phone rows are split by owner: a row whose account type equals the sync
                // account's type counts as ours, and any other row as native. Example: a number
                // present both in another account and in the sync account yields one PhoneIds with
                // foreignId and ourId both set.
                if (accountType.equals(account.type)) {
                    this.rawContactId = rawContactId;
                    ids.setOurId(dataId);
                    // The prefix test marks the whole contact, not just this number, as a PBX
                    // contact, which getAllNativeContacts and getNoPairedNativeNumbers then
                    // exclude.
                    if (!TextUtils.isEmpty(phoneTypeName) && phoneTypeName.startsWith("Vippie:")) {
                        isPbxContact = true;
                    }
                } else {
                    ids.setForeignId(dataId);
                    ids.setRawContactId(rawContactId);
                    ids.setPhoneType(phoneType);
                    ids.setPhoneLabel(phoneTypeName);
                }
                break;
        }
    }

    public Map<String, PhoneIds> getPhonesMap() {
        return phones;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPbxContact() {
        return isPbxContact;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PhoneBookContact{");
        sb.append("contactId=").append(contactId);
        sb.append(", rawContactId=").append(rawContactId);
        sb.append(", isPbxContact=").append(isPbxContact);
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", phones=").append(phones);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Parse delta contact information JSONObject, and build list of PhoneDelta objects
     * @param type - PhoneDelta contact operation type
     * @param contactObject - contact information JSONObject
     * @return list of PhoneDelta objects
     * @throws JSONException if a phone entry is malformed
     */
    public static List<PhoneDelta> parseDeltaContacts(PhoneDelta.Type type, JSONObject contactObject)
            throws JSONException {

        List<PhoneDelta> list = new ArrayList<>();
        // optJSONArray gives null when "phones" is absent or not an array, which yields an empty
        // list. An entry that is present but malformed throws instead, from getJSONObject, getInt
        // or getString.
        JSONArray phonesArray = contactObject.optJSONArray("phones");
        if (phonesArray != null) {
            for (int j=0; j < phonesArray.length(); j++) {
                JSONObject phone = phonesArray.getJSONObject(j);
                // "id" becomes the delta's contactId, "n" the number and "l" the login. optString
                // returns an empty string when "l" is missing, so login is not null on this path.
                list.add(new PhoneBookContact.PhoneDelta(type, phone.getInt("id"), phone.getString("n"), phone.optString("l")));
            }
        }
        return list;
    }

    /**
     * Record of one number to add or delete, as built by parseDeltaContacts; all fields are final
     * and set once in the constructor.
     */
    public static class PhoneDelta {

        private final PhoneDelta.Type type;
        private final int contactId;
        private final String number;
        private final String login;

        public PhoneDelta(final PhoneDelta.Type type, final int contactId, final String number, final String login) {
            this.type = type;
            this.contactId = contactId;
            this.number = number;
            this.login = login;
        }

        public PhoneDelta.Type getType() {
            return type;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneDelta{");
            sb.append("type=").append(type);
            sb.append(", contactId=").append(contactId);
            sb.append(", number='").append(number).append('\'');
            sb.append(", login='").append(login).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public enum Type {ADD, DEL}
    }

}
