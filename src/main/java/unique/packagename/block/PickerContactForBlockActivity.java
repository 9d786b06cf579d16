/*
 * Lets the user pick a buddy contact and blocks it. getFragment supplies a buddy-filtered contact
 * list in pick mode. A chosen contact is handled on a worker thread: it is fetched by id and a
 * block request is sent with its first buddy phone's login. On an OK status the local block flag
 * is set through a batch. The activity then finishes on the UI thread whatever the outcome, and
 * the blocked list reloads in its onResume.
 */
package unique.packagename.block;

import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class PickerContactForBlockActivity extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose{
	
	@Override
	public Fragment getFragment() {
		return ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactMode.PICK_CONTACT_ID, false);
	}

	@Override
	public void onContactChosen(final long contactId, String number) {
			
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		        
		     		
		            HttpActionResponse response = HttpRequestTask.execute(getContext(),
		            		new BlockHttpAction(true, contact.getFirstBuddyPhone().getLogin()));
		     
		            // The local contact is changed only after the server reports OK, so the local
		            // flag follows the server's state.
		            if (response.getStatus() == HttpActionResponse.Status.OK) {
		     
		             	BatchOperation batchOperation = new BatchOperation(getContext(), getContext().getContentResolver());
		            	ContactOperations.updateExistingContact(getContext(), contact.getBuddyRawId(), batchOperation)
		     	    	.updateBlockPhone(contact.getFirstBuddyPhone(), true, contact);
		     	
		            	batchOperation.execute();
		            }

				// finish is posted whatever the response, so a failed block just closes the picker
				// with no message.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						finish();
					}
				});

			}
		}).start();
       


    }

}
