/*
 * Downloads the server's contact list and mirrors it into the device contacts for the sync
 * account, handling groups first, then contact rows, then avatar photos. contactSync fetches the
 * data and skips all work when its md5 equals the one stored on the account; otherwise it runs
 * syncContacts and then syncAvatars. syncAvatars reads back the raw contacts that syncContacts
 * wrote. Changes are queued in BatchOperation objects and applied in chunks. The
 * avatarDownloadFailed field carries the outcome of syncAvatars back to contactSync, which stores
 * the new md5 only when no avatar download failed.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.operations.GroupOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.ContactsDownloadHttpAction.Data;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.util.StringUtils;

public class DownloadPbxContactToNativePhoneBookSyncProvider implements IContactSyncProvider {

	/**
	 * Account user-data key holding the md5 of the last download that was fully applied.
	 */
	private final static String LAST_MD5_SYNC_HASH = "contacts_hash";
	
	private final static String TAG = "DownloadPbxContactToN";

	/**
	 * Reset at the start of syncAvatars and set whenever an avatar download returns a non-OK
	 * status, so it only means something after syncAvatars returns.
	 */
	private boolean avatarDownloadFailed;
	
	@Override
	public void contactSync(Context context, Account account, Bundle extras, SyncResult syncResult) {

		// The download runs synchronously on the sync thread. A non-OK status or a null payload
		// counts as one I/O error, and no local data is changed.
		HttpActionResponse response = HttpRequestTask.execute(context, new ContactsDownloadHttpAction(context));
		if (Status.OK.equals(response.getStatus()) && response.getObj() != null) {
		
			Data data = (Data) response.getObj();
			
			String oldHash = AccountManager.get(context).getUserData(account, LAST_MD5_SYNC_HASH);
			// A matching md5 means the server data has not changed, so both passes are skipped. An
			// empty or missing stored hash, as on the first run, always proceeds.
			if(!StringUtils.isNullOrEmpty(oldHash) && oldHash.equals(data.md5)) {			
				return;
			}			
			List<Group> groups = data.groups;
	
			Set<ContactForSync> contacts = data.contacts;
			
			try {
				syncContacts(context, account, groups, contacts);
				syncAvatars(context, account, contacts);
				
			
				// Stored only after both steps succeed, so a failed run does not mark this download
				// as applied.
				if (!avatarDownloadFailed) {
					AccountManager.get(context).setUserData(account, LAST_MD5_SYNC_HASH, data.md5);
				}
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "syncContacts failed", e);
				syncResult.stats.numIoExceptions++;
			}
		} else {
			syncResult.stats.numIoExceptions++;
		}
	}

	/**
	 * Reconciles groups, then contacts, by key. Server groups that match a local group are
	 * updated, unmatched ones are inserted, and local groups left unmatched are deleted; this
	 * group batch is executed before any contact work starts. Contacts are matched by login
	 * against the raw contacts' SOURCE_ID. Known contacts are updated, new ones are inserted, and
	 * raw contacts whose SOURCE_ID no longer appears are deleted.
	 */
	private void syncContacts(Context context, Account account, List<Group> groups, Set<ContactForSync> contacts) {

		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
		
		List<Group> existingGroups = GroupManager.getDao().getGroups(context);

		// This is a separate copy, so removing groups from it does not change existingGroups,
		// which findMatchedGroup keeps searching.
		List<Group> groupsToDelete = new ArrayList<Group>(existingGroups);
		
		for(Group group: groups) {
			Group refGroup = GroupOperations.findMatchedGroup(group, existingGroups);
			if(refGroup == null) {
				GroupOperations.insertGroup(account, group, batchOperation);
			} else {
				GroupOperations.updateGroup(account, refGroup, group, batchOperation);
				groupsToDelete.remove(refGroup);
			}
		}
		for(Group group: groupsToDelete) {
			GroupOperations.deleteGroup(account, group, batchOperation);
		}
		batchOperation.execute();
		
		Map<String, Long> localContacts = getLocalContactsMap(context, account);
		// This is a live view of the map's values. Removing a raw id here also removes its map
		// entry, so the ids left after the loop belong to raw contacts with no matching login on
		// the server.
		Collection<Long> toDeleteRawContactIds = localContacts.values();

		for (ContactForSync cfs : contacts) {
			
			Long rawContactId = localContacts.get(cfs.getLogin());
			if (rawContactId == null) {			
				insertContact(account, cfs, batchOperation);
			} else {
				updateContact(context, account, cfs, rawContactId, batchOperation);
				toDeleteRawContactIds.remove(rawContactId);
			}
			
		    // Flushes once more than 300 operations are queued, so a large contact list is written
		    // in several batches rather than one.
		    if (batchOperation.size() > 300) {
		    	batchOperation.execute();
		    }
		}
		
		// delete missing
		for (Long rawContactId : toDeleteRawContactIds) {
			Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
			batchOperation.add(ContactOperations.newDeleteCpo(uri).build());
		}
		// This final execute also applies any insert or update operations left over from the loop.
		batchOperation.execute();
	}

    /**
     * Brings each contact's photo row in line with the server's avatar timestamp. It first links
     * incoming contacts to this account's raw ids through SOURCE_ID. Existing photo rows are then
     * compared by SYNC2: a differing timestamp re-downloads the avatar, or clears the photo when
     * the server has none. Contacts handled in that pass are removed from the set, and the rest
     * get a new photo row. When the affected login is the account's own, the profile avatar is
     * updated as well.
     */
    private void syncAvatars(Context context, Account account, Set<ContactForSync> contacts) {
    	avatarDownloadFailed = false;

    	Map<Long, ContactForSync> rawIdContactMap = new HashMap<Long, ContactForSync>();
    	Map<String, ContactForSync> loginContactMap = new HashMap<String, ContactForSync>();
    	
    	for(ContactForSync contact: contacts) {
    		loginContactMap.put(contact.getLogin(), contact);
    	}

    	
    	Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
    			.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
    			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
    			.build();
    	Cursor c1 = context.getContentResolver().query(rawContactUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID }, null, null, null);
    	try {
    		// Contacts missing from this account's raw contacts get no buddy raw id and are never
    		// added to rawIdContactMap.
    		while (c1.moveToNext()) {
				long rawContactId = c1.getLong(0);
				String login = c1.getString(1);	
				ContactForSync contact = loginContactMap.get(login);
				if(contact != null) {
					contact.setBuddyRawId(rawContactId);
					rawIdContactMap.put(rawContactId, contact);
				}
    		}
    	} finally {
    		c1.close();
    	}

		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

	    HttpStreamRequestAsyncTask httpTask = new HttpStreamRequestAsyncTask(context);
		
	    IMyProfileEditor profileData = MyProfileProvider.getProfile().edit();
	    
		Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
    			.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
    			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
    			.build();		
		
		// Selects this account's photo rows only. SYNC2 is compared with the server's avatar
		// timestamp, and equal values mean nothing is queued for that row.
		Cursor c = context.getContentResolver().query(dataUri, 
				new String[] { ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID, 
								ContactsContract.Data.SYNC2, ContactsContract.Data.CONTACT_ID }, 
								ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
		try {
			while(c.moveToNext()) {
				long dataId = c.getLong(0);
				long rawId = c.getLong(1);
				long timestamp = c.getLong(2);
				int contactId = c.getInt(3);
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
				
				
				ContactForSync contact = rawIdContactMap.get(rawId);
				
				if(contact != null) {
					if (contact.isAvatarExist()) {
						if (contact.getAvatarTimestamp() != timestamp) {
							//update avatar
							HttpActionResponse response = httpTask.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
							if (Status.OK.equals(response.getStatus())) {
							   	byte data[] = (byte[]) response.getObj();
								ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation).updatePhoto(uri, data, contact.getLogin(), contact.getAvatarTimestamp(), contactId);
							   	// When the contact is the account holder, the same bytes also
							   	// become the local profile avatar, together with its timestamp.
							   	if(contact.getLogin().equals(account.name)) {
							   		profileData.setAvatar(context, BitmapFactory.decodeByteArray(data, 0, data.length))
												.setAvatarTimestamp(contact.getAvatarTimestamp())
												.commit();									
							   	}
						   } else {
							   // On failure the old photo and timestamp stay, so the next run sees
							   // the mismatch again; the flag also keeps the md5 from being
							   // stored.
							   avatarDownloadFailed = true;
						   }
						}
					} else if (contact.getAvatarTimestamp() != timestamp) {
					   	// The server has no avatar but the timestamp has changed, so the photo is
					   	// updated with null data and the new timestamp.
					   	ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation).updatePhoto(uri, null, contact.getLogin(), contact.getAvatarTimestamp(), contactId);
					   	if(contact.getLogin().equals(account.name)) {
					   		profileData.setAvatar(context, null)
										.setAvatarTimestamp(contact.getAvatarTimestamp())
										.commit();									
					   	}
					}					
				}
				// Removes the contact from the caller's set, so the loop below sees only contacts
				// that had no photo row.
				contacts.remove(contact);

				// Flushes once more than 10 operations are queued.
				if(batchOperation.size() > 10) {
					batchOperation.execute();
				}				
			}
			
			
			
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}

		// Contacts without a photo row are handled here. If the server has an avatar it is
		// downloaded and added; if not, a photo row with null data and the server timestamp is
		// still added, so later runs have a row to compare.
		for(ContactForSync contact : contacts) {
			if(contact.isAvatarExist()) {
				HttpActionResponse response = httpTask.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
				if (Status.OK.equals(response.getStatus())) {
			    	byte data[] = (byte[]) response.getObj();					
					ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation).addPhoto(data, contact.getLogin(), contact.getAvatarTimestamp());
				   	if(contact.getLogin().equals(account.name)) {
				   		profileData.setAvatar(context, BitmapFactory.decodeByteArray(data, 0, data.length))
									.setAvatarTimestamp(contact.getAvatarTimestamp())
									.commit();									
				   	}
				} else {
					avatarDownloadFailed = true;
				}
			} else {
				ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation).addPhoto(null, contact.getLogin(), contact.getAvatarTimestamp());
			}
			
			if(batchOperation.size() > 10) {
				batchOperation.execute();
			}
		}
		// Applies whatever was queued since the last threshold flush.
		batchOperation.execute();
    }	
    
    /**
     * Maps SOURCE_ID to raw contact id for this account's raw contacts. If two raw contacts share
     * a SOURCE_ID, the later row in the cursor wins.
     */
    private Map<String, Long> getLocalContactsMap(Context context, Account account) {
		final Map<String, Long> localContacts = new HashMap<String, Long>();

		final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
		.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
		.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();

		final Cursor c = context.getContentResolver().query(rawContactUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID }, null, null, null);
		try {
		    while (c.moveToNext()) {
		    	localContacts.put(c.getString(1),
                        c.getLong(0));
		    }
		} finally {
		    c.close();
		}
	    
	    return localContacts;
    }
    
    /**
     * Queues a new raw contact built from the server contact: name, email, city and country, one
     * phone row per phone with pay actions for external ones, and one membership per group id.
     * Nothing is written until the batch executes.
     */
    private void insertContact(Account account, ContactForSync c, BatchOperation batchOperation) {
        final ContactOperations contactOperations = ContactOperations.createNewContact(account, c.getLogin(), c.getEmail(), false, batchOperation);    	
    	
        contactOperations.addName(c.getFirstName(), c.getLastName(), c.getLogin());
        contactOperations.addEmail(c.getEmail());
        
		contactOperations.addFreeActions(c.getLogin(), c.getEmail(), c.getEmail(), 2,"");
		contactOperations.addCountry(c.getCity(),c.getCountry());

        for (Phone p : c.getPhones()) {
			contactOperations.addPhone(p.getUser(), p.getUser(), p.getType(), p.getLogin(), p.isExternal());
			if (p.isExternal())
				contactOperations.addPayActions(p);
        }

        for(Integer groudId: c.getGroupIds()) {
        	contactOperations.addGroupMember(groudId);
        }
    }
    
    /**
     * Compares the raw contact's existing data rows with the server contact. Name, email and
     * postal rows are passed to update calls with their old and new values. Phone and
     * group-membership rows that match a server entry are kept, and that entry is crossed off.
     * Unmatched rows are deleted, except a phone row equal to the login. Server phones and group
     * ids left uncrossed are then added.
     */
    private void updateContact(Context context, Account account, ContactForSync c, long buddyRawId, BatchOperation batchOperation) {
        Uri updateUri = DataQuery.CONTENT_URI.buildUpon()
        		.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        		.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        		.build();
        Cursor c1 = context.getContentResolver().query(updateUri, DataQuery.PROJECTION, DataQuery.SELECTION, new String[] { String.valueOf(buddyRawId) }, null);

    	ContactOperations contactOperations = ContactOperations.updateExistingContact(context, buddyRawId, batchOperation);
    	
    	// Working copies: each entry that matches an existing row is removed, leaving only what
    	// must be added.
    	List<Phone> newPhones = new ArrayList<Phone>(c.getPhones());
    	List<Integer> newGroupIds = new ArrayList<Integer>(c.getGroupIds());

    	try {
	        while (c1.moveToNext()) {
	        	long id = c1.getLong(DataQuery.COLUMN_ID);
	        	String mimetype = c1.getString(DataQuery.COLUMN_MIMETYPE);
	        	Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

	        	if(mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                	String oldFirstName = c1.getString(DataQuery.COLUMN_GIVEN_NAME);
    				String oldLastName  = c1.getString(DataQuery.COLUMN_FAMILY_NAME);

    				contactOperations.updateName(uri, oldFirstName, c.getFirstName(), oldLastName, c.getLastName(), c.getLogin());

	        	} else if(mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
	        		String email = c1.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
	        		contactOperations.updateEmail(uri, email, c.getEmail());

	        	} else if(mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
					String city    = c1.getString(DataQuery.COLUMN_CITY);
					String country = c1.getString(DataQuery.COLUMN_COUNTRY);
            		contactOperations.updatePostal(uri, city, country, c.getCity(), c.getCountry());

	        	} else if(mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
        			String phone = c1.getString(DataQuery.COLUMN_PHONE_NUMBER);
        			boolean bFound = false;
        			
        			for(Phone newPhone: c.getPhones()) {
        				// Example: an existing row 123 matches a server phone whose URI user is
        				// 123, so the row stays and that phone is not added again. An existing 456
        				// with no match is deleted.
        				if(phone.equals(newPhone.getUri().getUser())) {
        					bFound = true;
        					newPhones.remove(newPhone);
        					break;
        				}
        			}
        			// A phone row holding the login itself is kept even when the server list lacks
        			// it.
        			if(!bFound && !phone.equals(c.getLogin())) {
        				contactOperations.addDeleteOp(uri); // delete
        			}

	        	} else if(mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
        			int existingGroupId = c1.getInt(DataQuery.COLUMN_GROUP_ID);
        			boolean bFound = false;
        			
        			for(Integer newGroupId: c.getGroupIds()) {
        				// Both sides are unboxed to int for this comparison.
        				if(existingGroupId == newGroupId) {
        					bFound = true;
        					// The argument is an Integer, so List.remove(Object) drops the
        					// matching value rather than the element at that index.
        					newGroupIds.remove(newGroupId);
        					break;
        				}
        			}
        			if(!bFound) {
        				contactOperations.addDeleteOp(uri); // delete
        			}
	        	}
    		}
    		// Add new phones
	        for (Phone p : newPhones) {
				contactOperations.addPhone(p.getUser(), p.getUser(), p.getType(), p.getLogin(), p.isExternal());
				if (p.isExternal())
					contactOperations.addPayActions(p);
	        }
    		// Add new groupmemberships
	        for (Integer newGroupId : newGroupIds) {
				contactOperations.addGroupMember(newGroupId);
	        }
    	} finally {
    		c1.close();
    	}
    }
}
