/*
 * Resolves app contacts from a contact URI, SIP URI, call event, phone number, login, contact id
 * or lookup key, reading everything through the shared NewContactsRepository instance. Login
 * lookups check mByLogin first and fall back to a number lookup, while number lookups query the
 * repository each time. The constructor registers this object as a change listener, so a phone
 * book change empties the login cache. Each callback overload runs its blocking lookup and calls
 * the callback before returning, on the caller's thread.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.SipFormattedUri;

import java.util.concurrent.ConcurrentHashMap;

import unique.packagename.events.data.EventData;

/**
 * Finds contacts for the app (what ContactsDAOProvider.getProvider() hands out): by contact id,
 * lookup key, login or number, through ContactsRepositoryImpl. Contacts found by login are kept
 * until the phone book changes.
 */
public class ContactsDAO implements IContactsDAO, ContactsRepository.ContactsChangeListener {

	/**
	 * Login to contact. ConcurrentHashMap accepts no null key, so callers check the login before
	 * get or remove.
	 */
	private final ConcurrentHashMap<String, Contact> mByLogin = new ConcurrentHashMap<String, Contact>();
	/** the repository the cached contacts came from; a repository opened again (another user) drops them */
	private NewContactsRepository mCachedFrom;

	/**
	 * fetchByLogin exists only on NewContactsRepository, so this cast throws ClassCastException if
	 * getInstance() returns another kind of repository.
	 */
	private static NewContactsRepository repository() {
		return (NewContactsRepository) ContactsRepositoryImpl.getInstance();
	}

	public ContactsDAO() {
		repository().registerListener(this);
	}

	@Override
	public void onContacsChanged() {
		mByLogin.clear();
	}

	public void removeContactFromCache(String login) {
		if (login != null) {
			mByLogin.remove(login);
		}
	}

	@Override
	public Pair<Long, String> fetchContactIdFromUri(Uri contactUri) {
		// Stays null when the query gives no cursor or no row; otherwise holds the first row's id
		// and display name.
		Pair<Long, String> result = null;
		Cursor c = repository().resolver.query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null,
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = new Pair<Long, String>(c.getLong(0), c.getString(1));
			}
			c.close();
		}
		return result;
	}

	@Override
	public Contact fetchBySipUri(SipFormattedUri sipUri) {
		if (sipUri == null) {
			return null;
		}
		// External URIs are looked up only by number. Others try the URI's user as a login, then
		// as a number, and never build a placeholder.
		return sipUri.isExternal() ? fetchByPhoneNumber(sipUri.getUser(), false)
				: fetchByLoginOrPhoneNumber(sipUri.getUser(), sipUri.getUser(), false);
	}

	@Override
	public Contact fetchByEvent(EventData eventData, boolean isIncoming) {
		return eventData == null ? null : fetchBySipUri(eventData.getRemoteSipUri().buildFormattedUri());
	}

	@Override
	public void fetchByEvent(EventData eventData, boolean isIncoming, IContactLoaderCallback callback) {
		callback.onContactLoaded(fetchByEvent(eventData, isIncoming));
	}

	@Override
	public Contact fetchByPhoneNumber(String number, boolean showUnknownContact) {
		Contact contact = null;
		if (!TextUtils.isEmpty(number)) {
			long[] ids = repository().fetchByNumber(number);
			if (ids.length > 0) {
				contact = repository().fetch(ids[0], true);
			}
		}
		// With no match, a placeholder is built when asked, even for an empty number; a null
		// number never gets one.
		if (contact == null && showUnknownContact && number != null) {
			contact = Contact.newInstanceForNoContact(number, number);
		}
		return contact;
	}

	@Override
	public void fetchByPhoneNumber(String number, boolean showUnknownContact, IContactLoaderCallback callback) {
		callback.onContactLoaded(fetchByPhoneNumber(number, showUnknownContact));
	}

	@Override
	public Contact fetchByLoginOrPhoneNumber(String number, String login, boolean showUnknownContact) {
		if (TextUtils.isEmpty(login)) {
			// callers with one identifier (the block list, group chat members) pass a login here
			login = number;
		}
		if (!TextUtils.isEmpty(login)) {
			// Checked on every lookup, because onContacsChanged only fires for the repository this
			// object registered with in its constructor.
			if (mCachedFrom != repository()) {
				mByLogin.clear();
				mCachedFrom = repository();
			}
			Contact contact = mByLogin.get(login);
			if (contact == null) {
				long[] ids = repository().fetchByLogin(login);
				// Only the first matching contact is used. A miss is not cached, so an unknown
				// login queries the provider on every call.
				contact = ids.length > 0 ? repository().fetch(ids[0], false) : null;
				if (contact != null) {
					mByLogin.put(login, contact);
				}
			}
			if (contact != null) {
				return contact;
			}
		}
		// Reached when the login is empty or matches no contact. For example, user "123" is tried
		// first as login "123", then as number "123".
		return fetchByPhoneNumber(number, showUnknownContact);
	}

	@Override
	public void fetchByLoginOrPhoneNumber(String number, boolean showUnknownContact, IContactLoaderCallback callback) {
		callback.onContactLoaded(fetchByLoginOrPhoneNumber(number, number, showUnknownContact));
	}

	@Override
	public Contact fetchByContactId(Long contactId) {
		return contactId == null ? null : repository().fetch(contactId, false);
	}

	@Override
	public void fetchByContactId(Long contactId, IContactLoaderCallback callback) {
		callback.onContactLoaded(fetchByContactId(contactId));
	}

	@Override
	public Contact fetchByLookupKey(String lookupKey) {
		long id = repository().getAndroidIdForKey(lookupKey);
		// getAndroidIdForKey gives -1 when no contact has the key.
		return id >= 0 ? repository().fetch(id, false) : null;
	}

	@Override
	public void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback) {
		callback.onContactLoaded(fetchByLookupKey(lookupKey));
	}

	@Override
	public void setContactFavorite(Context context, long id, boolean flag) {
		Contact contact = repository().fetch(id, false);
		if (contact != null) {
			contact.setFavorite(flag);
			repository().saveFavoriteToAndroidDB(contact, flag);
		}
	}
}
