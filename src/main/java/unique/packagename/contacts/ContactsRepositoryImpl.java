/*
 * Keeps an in-memory cache of address-book contacts on top of the platform contacts provider and
 * tells registered listeners when it changes. A single lazily created instance registers a
 * ContentObserver on the contacts URI. Any provider change clears the Cache and notifies
 * listeners, and the next fetch() rebuilds the Cache through the subclass's androidCache.
 * Single-contact lookups try the cache first and fall back to subclass queries. Subclasses supply
 * the URI, the id and key mapping, the per-contact load and the photo handling.
 */
package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.VippieDatabase;
import unique.packagename.util.IImageRepository;

/**
 * Class handling basic functions with address book. All caching logic of internal
 * representation of contacts is performed here.
 */
public abstract class ContactsRepositoryImpl implements ContactsRepository {
    private static final int INDEX_DEFAULT_NUMBER = 3;
    private static final int INDEX_NUMBER = 2;
    private static final int INDEX_KEY = 0;
    private static final int INDEX_LOGIN = 1;

    protected ContentResolver resolver;
    private ContactsContentObserver mObserver;
    /**
     * Set only by getInstance and reset by close; open() uses it as a guard against setting up
     * twice.
     */
    private static ContactsRepositoryImpl sInstance;
    private Cache sCache = new Cache();
    private SQLiteDatabase mDb;

    /**
     * A copy-on-write set lets onContactsChanged iterate while listeners are added or removed from
     * other threads, and it ignores duplicate registrations.
     */
    private CopyOnWriteArraySet<ContactsRepository.ContactsChangeListener> mListeners = new CopyOnWriteArraySet<ContactsRepository.ContactsChangeListener>();

    protected ContactsRepositoryImpl() {
        // Runs before getInstance assigns sInstance, so the first instance always passes open()'s
        // null check.
        open();
    }

    public static ContactsRepositoryImpl getInstance() {
        synchronized (ContactsRepositoryImpl.class) {
            if (sInstance == null) {
                // The concrete subclass is fixed here; after close() nulls sInstance, the next
                // call builds a fresh repository.
                sInstance = new NewContactsRepository();
            }
        }
        return sInstance;
    }

    @Override
    public void registerListener(ContactsChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(ContactsChangeListener listener) {
        mListeners.remove(listener);
    }
    @Override
    public void open() {
        // Setup happens only while no instance is published; calling open() again on the live
        // singleton keeps the existing observer, resolver and database.
        if (sInstance == null) {
            this.resolver = VippieApplication.getContentResolverStatic();
            mObserver = new ContactsContentObserver(this, null);
            // Passing true also reports changes to URIs below the contacts URI, such as a single
            // contact's entry.
            resolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);

            mDb = VippieDatabase.getDatabase();

            clearCache();
        }
    }

    @Override
    public void close() {
        // A failure to unregister is logged, not thrown, so the remaining fields are still cleared
        // and sInstance is released.
        try {
            resolver.unregisterContentObserver(mObserver);
        } catch (Exception e) {
            Log.e(e);
        }
        clearCache();
        mObserver = null;
        resolver = null;
        mDb = null;

        sInstance = null;
    }

    @Override
    public void saveContact(Contact contact) {
        final long contactId = contact.getId();
        getAndroidKeyForId(contactId);

        // The cache is dropped and listeners are notified only when the contact has a buddy phone;
        // otherwise nothing changes here.
        boolean addedNumber = contact.getFirstBuddyPhone() != null;
        if (addedNumber) {
            clearCache();
            onContactsChanged();
        }
    }

    @Override
    public Intent requestView(Contact contact) {
        // The contact id is appended as the last path segment, e.g. id 42 gives the contacts URI
        // followed by /42.
        Uri contactUri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
        return new Intent(Intent.ACTION_VIEW, contactUri);
    }

    @Override
    public Intent requestEdit(Contact contact) {
        Uri contactUri = ContentUris.withAppendedId(getAndroidContactsUri(), contact.getId());
        return new Intent(Intent.ACTION_EDIT, contactUri);
    }

    @Override
    public Intent requestAddNew() {
        return new Intent(Intent.ACTION_INSERT, getAndroidContactsUri());
    }

    @Override
    public Intent requestPick() {
        return new Intent(Intent.ACTION_PICK, getAndroidContactsUri());
    }

    @Override
    public Contact getLastAddedContact() {
        long id = getLastId();
        return fetch(id, true);
    }

    @Override
    public synchronized void cache() {
        // Synchronized with clearCache, so a rebuild and a clear never interleave. The flag is set
        // only after androidCache returns, so an exception there leaves it false and the next call
        // retries.
        if (!sCache.cached) {
            Log.i("ContactsRepository: Caching contacts...");
            long millis = System.currentTimeMillis();
            androidCache(sCache);
            sCache.cached = true;
            Log.i("ContactsRepository: Caching contacts took: " + (System.currentTimeMillis() - millis) + "ms");
        }
    }

    @Override
    public boolean isCached() {
        return sCache.cached;
    }

    @Override
    public synchronized void clearCache() {
        sCache.cached = false;
        sCache.map = null;
        sCache.lookupMap = null;
        // contacts becomes an empty array rather than null while the maps become null, so readers
        // must check cached before touching the maps.
        sCache.contacts = new Contact[0];
        sCache.numberContact = null;
    }

    @Override
    public Contact[] fetch() {
        // Rebuilds lazily after a clear; the array returned is the cache's own reference, which
        // the next clear replaces.
        cache();
        return sCache.contacts;
    }

    @Override
    public Contact fetch(long id, boolean useCache) {
        Contact result = null;

        if (useCache) {
            synchronized (this) {
                // Read under the same lock as clearCache, because map is nulled whenever cached
                // turns false.
                result = sCache.cached ? sCache.map.get(id) : null;
            }
        }

        // Cache misses, cleared caches and useCache false all reach here; a negative id or an id
        // with no Android key returns null.
        if (result == null && id >= 0) {
            String key = getAndroidKeyForId(id);
            if (key != null) {
                result = andoridFetch(id, null);
            }
        }

        return result;
    }

    /**
     * Prefers the given cache's lookupMap. A key absent from it, or a null map, leaves id at -1
     * and triggers the subclass query.
     */
    private long getAndroidIdForKey(String key, Cache cache) {
        long id = -1;
        if (cache.lookupMap != null) {
            Contact pkill = cache.lookupMap.get(key);
            if (pkill != null) {
                id = pkill.getId();
            }
        }
        if (id < 0) {
            id = getAndroidIdForKey(key);
        }
        return id;
    }

    /**
     * Helper method to check for null or empty strings.
     *
     * @param str string to be checked
     * @return true if string is null or has length of zero (not space).
     */
    protected static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Called internally from observer and each time internal caches are invalidated.
     */
    protected void onContactsChanged() {
        // Called both by the observer and by saveContact after the cache has been cleared.
        for (ContactsChangeListener contactsChangeListener : mListeners) {
            contactsChangeListener.onContacsChanged();
        }
    }

    protected int getAndroidContactsCount() {
        // Queries every row with all columns, and closes the cursor after counting.
        Cursor c = resolver.query(getAndroidContactsUri(), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    protected abstract long getAndroidIdForKey(String key);

    protected abstract String getAndroidKeyForId(long id);

    protected abstract Contact andoridFetch(long id, Contact c);

    protected abstract long[] fetchByNumber(String number);

    protected abstract long[] fetchByName(String name);

    protected abstract void androidCache(Cache cache);

    public abstract long getLastId();

    @Override
    public abstract Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

    @Override
    public abstract Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback);

    public abstract int saveFavoriteToAndroidDB(Contact contact, boolean favorite);

    protected abstract Uri getAndroidContactsUri();

    /**
     * State shared with androidCache: the subclass fills the maps and the array, and cached marks
     * them valid.
     */
    public static class Cache {
        public Map<Long, Contact> map;
        public Map<String, Contact> lookupMap;
        public Map<String, String> lookupMapVippie;
        public Contact[] contacts;
        public Map<String, Contact> numberContact;
        public boolean cached;

        protected Cache() {

        }
    }

    class ContactsContentObserver extends ContentObserver {
        final ContactsRepositoryImpl repository;

        public ContactsContentObserver(ContactsRepositoryImpl repository, Handler handler) {
            // With a null handler, onChange runs on whatever thread delivers the provider
            // notification.
            super(handler);
            this.repository = repository;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i("ContactsContentObserver.onChange()");
            // Clears first, so listeners reacting to the notification rebuild from fresh data.
            repository.clearCache();
            repository.onContactsChanged();
        }
    }

}
