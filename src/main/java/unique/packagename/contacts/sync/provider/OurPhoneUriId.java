/*
 * Row ids of the app's phone row and message row for one number; zero means no such row was found.
 */
package unique.packagename.contacts.sync.provider;

class OurPhoneUriId {

	long phoneId;
	long messageId;

	final PayCallToAllPhoneBookContactSyncProvider provider;
	
	OurPhoneUriId(PayCallToAllPhoneBookContactSyncProvider provider) {
		this.provider = provider;
	}
	
	
}
