/*
 * Receives a contact once an asynchronous lookup delivers it.
 */
package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

public interface IContactLoaderCallback {
    void onContactLoaded(Contact contact);
}
