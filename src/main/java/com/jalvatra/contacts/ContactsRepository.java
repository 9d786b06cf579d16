package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.util.IImageRepository;

/**
 * The app's view of the phone book: cached contacts, change listeners and the intents that
 * open the system contacts app.
 */
public interface ContactsRepository {

	interface ContactsChangeListener {
		void onContacsChanged();
	}

	void registerListener(ContactsChangeListener listener);

	void unregisterListener(ContactsChangeListener listener);

	void open();

	void close();

	void saveContact(Contact contact);

	Intent requestView(Contact contact);

	Intent requestEdit(Contact contact);

	Intent requestAddNew();

	Intent requestPick();

	Contact getLastAddedContact();

	void cache();

	boolean isCached();

	void clearCache();

	Contact[] fetch();

	Contact fetch(long id, boolean useCache);

	Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback);
}
