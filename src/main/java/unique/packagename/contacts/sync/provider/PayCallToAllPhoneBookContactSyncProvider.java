/*
 * Scans device phone rows together with the app's own outgoing-phone and outgoing-message rows,
 * and groups them per contact. It then queues changes so the app's rows follow each contact's
 * native numbers. contactSync fills a map of NativeContact entries from one sorted query.
 * insertOrUpdatePayPhones then compares each entry and writes through one shared BatchOperation,
 * which runs whenever it exceeds 400 operations and once more at the end.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

public class PayCallToAllPhoneBookContactSyncProvider	 implements IContactSyncProvider {

	private final static String TAG = "PayCallToAllPhoneBookC";
	
	@Override
	public void contactSync(Context context, Account account, Bundle extras, SyncResult syncResult) {
		
		// Fetches rows of the three MIME types, ordered by contact id. Indices read below: 0 row
		// id, 1 contact id, 2 raw id, 3 number, 4 account type, 5 display name, 6 MIME type, 7
		// label, 8 SYNC1.
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				new String[] { 
				/*0*/	ContactsContract.Data._ID, 
						ContactsContract.Data.CONTACT_ID, 
				/*2*/	ContactsContract.Data.RAW_CONTACT_ID, 
						ContactsContract.Data.DATA1, 
				/*4*/   ContactsContract.RawContacts.ACCOUNT_TYPE, 
						ContactsContract.Data.DISPLAY_NAME,
				/*6*/	ContactsContract.Data.MIMETYPE, 
                 		ContactsContract.CommonDataKinds.Phone.LABEL, 
                 		ContactsContract.Data.SYNC1 
				}, 
				ContactsContract.Data.MIMETYPE + " IN (?,?, ?)", 
				new String[] { 
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out",
                        "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out" 
				}, ContactsContract.Data.CONTACT_ID);
		
		Map<Long, NativeContact> contacts = new HashMap<Long, NativeContact>();

		NativeContact nativeContact = null;
		OurPhoneUriId ourPhoneUriId = null;
		
	    BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

	    if(c != null) {
			try {
			    while (c.moveToNext()) {
			    	// Rows whose account type is vnd.sec.contact.sim are ignored entirely.
			    	if(!"vnd.sec.contact.sim".equals(c.getString(4))) {
			    	
			    		String mimetype = c.getString(6);
			    		
			    		if("vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out".equals(mimetype)) {
			    			// The app's own rows are keyed by SYNC1, the value that ties them to a
			    			// contact entry. Their raw id is recorded as the entry's rawContactId
			    			// when they create the entry.
			    			nativeContact = getPhonebookContact(c.getLong(8), c.getLong(2), c.getString(5), contacts);
			    			ourPhoneUriId = nativeContact.ourPhones.get(c.getString(3));			    			
			    			if(ourPhoneUriId == null) {
			    				ourPhoneUriId = new OurPhoneUriId(this);
			    				nativeContact.ourPhones.put(c.getString(3), ourPhoneUriId);
			    			}
			    			// Phone and message rows for the same number share one OurPhoneUriId,
			    			// and each kind stores its own row id.
			    			ourPhoneUriId.phoneId = c.getLong(0);
			    			
			    		} else
			    		if("vnd.android.cursor.item/vnd.com.jalvatra.vippie2.message.out".equals(mimetype)) {
			    			nativeContact = getPhonebookContact(c.getLong(8), c.getLong(2), c.getString(5), contacts);
			    			ourPhoneUriId = nativeContact.ourPhones.get(c.getString(3));			    			
			    			if(ourPhoneUriId == null) {
			    				ourPhoneUriId = new OurPhoneUriId(this);
			    				nativeContact.ourPhones.put(c.getString(3), ourPhoneUriId);
			    			}
			    			ourPhoneUriId.messageId = c.getLong(0);			    			
			    		} else
			    		if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			    			// Phone rows labelled Vippie are skipped, so only native numbers are
			    			// collected. These are keyed by contact id, and when they create the
			    			// entry its rawContactId stays -1.
			    			if(!"Vippie".equals(c.getString(7))) {
			    				nativeContact = getPhonebookContact(c.getLong(1), -1, c.getString(5), contacts);
			    				nativeContact.nativePhones.add(c.getString(3));
			    				nativeContact.nativeRawIds.add(c.getLong(2));
			    			}
			    		} 
			    	}
			    }
			} finally {
			    c.close();
			}	    	
	    }
	    
	    insertOrUpdatePayPhones(context, account, contacts, batchOperation);
	    
	    batchOperation.execute();		
	}
	
	/**
	 * Returns the entry for contactId, creating it on first sight. Only the first caller's raw id
	 * and display name are kept.
	 */
	private NativeContact getPhonebookContact(long contactId, long rawContactId, String displayName, Map<Long, NativeContact> contacts) {
		NativeContact nativeContact = contacts.get(contactId);
		if(nativeContact == null) {
			nativeContact = new NativeContact(contactId, rawContactId, displayName);
			contacts.put(contactId, nativeContact);
		}
		return nativeContact;
	}
	
	private void insertOrUpdatePayPhones(Context context, Account account, Map<Long, NativeContact> contacts, BatchOperation batchOperation) {
		for(Map.Entry<Long, NativeContact> entry: contacts.entrySet()) {
			NativeContact contact = entry.getValue();

			// The loop iterates over a copy because it removes entries from contact.ourPhones.
			Map<String, OurPhoneUriId> ourPhones = new HashMap<String, OurPhoneUriId>();
			ourPhones.putAll(contact.ourPhones);
			
			// drop phones present both natively and as our own entries
			for(String phone: ourPhones.keySet()) {
				if(contact.nativePhones.contains(phone)) {
					contact.nativePhones.remove(phone);
					contact.ourPhones.remove(phone);
				}
			}
			
			// Example: native numbers A and B with own rows for B and C leave native {A} and own
			// {C}. C's rows are deleted and pay actions are added for A. A contact with nothing
			// left queues no operations.
			if(!contact.nativePhones.isEmpty() || !contact.ourPhones.isEmpty()) {
					
		        final ContactOperations contactOperations;
		        // -1 means no app raw contact was seen for this contact, so a new one is created
		        // with the display name.
		        if (contact.rawContactId == -1) {
			    	contactOperations = ContactOperations.createNewContact(account, null, null, true, batchOperation);
			    	contactOperations.addName(contact.displayName);		    	
		        } else {
		        	contactOperations = ContactOperations.updateExistingContact(context, contact.rawContactId, batchOperation);
		        }	        
		        
		        for(String phone: contact.ourPhones.keySet()) {
		        	OurPhoneUriId phoneId = contact.ourPhones.get(phone);
		        	// Zero is the field default, so no delete is queued for a kind of row that was
		        	// never found.
		        	if(phoneId.phoneId != 0) {
		        		contactOperations.addDeleteOp(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneId.phoneId));
		        	}
		        	if(phoneId.messageId != 0) {
		        		contactOperations.addDeleteOp(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneId.messageId));
		        	}
		        }

		        // SYNC1 keys the new rows to this contact, so the next pass pairs them with its numbers.
		        for(String phone: contact.nativePhones) {
		        	contactOperations.addPayActions(phone, contact.contactId);
		        }
		        	
		        // A newly created raw contact gets an aggregation rule toward each native raw id
		        // of the contact.
		        if (contact.rawContactId == -1) {
		        	for(long rawId: contact.nativeRawIds) {
		        		contactOperations.addAgregationRule(rawId);	        		
		        	}
		        }
			}
        
	        // Checked after each contact: once more than 400 operations are queued they are
	        // executed, and contactSync executes the rest.
	        if(batchOperation.size() > 400) {
	        	batchOperation.execute();
	        }
		}		
	}	
}
