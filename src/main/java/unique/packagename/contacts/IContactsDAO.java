/*
 * Declares contact lookups by contact URI, SIP address, event, phone number, login, contact ID and
 * lookup key, plus marking a contact as favourite. Five of the lookups come in two forms: one
 * returns the Contact, the other hands it to an IContactLoaderCallback instead.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.data.EventData;

public interface IContactsDAO {

    /**
     * Callbacks for various intent-triggered actions.
     */
    public static interface IExternalIntentInfoCallback {
        void getNumber(String number);

        void getContactId(long contactId);
    }

    /**
     * Returns a contact ID paired with a string taken from the given URI.
     */
    Pair<Long, String> fetchContactIdFromUri(Uri contactUri);

    Contact fetchBySipUri(SipFormattedUri sipUri);

    @Nullable
    Contact fetchByEvent(EventData eventData, boolean isIncoming);

    @Nullable
    void fetchByEvent(EventData eventData, boolean isIncoming, IContactLoaderCallback iContactLoaderCallback);

    Contact fetchByPhoneNumber(String intentNumber, boolean showUnknownContact);

    void fetchByPhoneNumber(String intentNumber, boolean showUnknownContact, IContactLoaderCallback iContactLoaderCallback);

    Contact fetchByLoginOrPhoneNumber(String intentNumber, String intentLogin, boolean showUnknownContact);

    /**
     * Unlike the returning form, this callback form takes no login argument.
     */
    void fetchByLoginOrPhoneNumber(String intentNumber, boolean showUnknownContact, IContactLoaderCallback iContactLoaderCallback);

    Contact fetchByContactId(Long intentContactId);

    void fetchByContactId(Long intentContactId, IContactLoaderCallback iContactLoaderCallback);

    Contact fetchByLookupKey(String intentLookupKey);

    void fetchByLookupKey(String intentLookupKey, IContactLoaderCallback iContactLoaderCallback);

    void setContactFavorite(Context context, long id, boolean flag);
}
