/*
 * Keeps the server's copy of the phone book in step with an account setting and turns the server's
 * answer into native contact rows. When upload is enabled, it first deletes unpaired rows and
 * posts every collected contact. It then polls with the returned token until the server sends add
 * and delete deltas, which it applies as batched ContentProvider operations. When upload is
 * disabled, it posts an empty list once, tracked through a three-state flag in account user data.
 * Failed requests are counted in the caller's SyncResult.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class BuddyContactSyncProvider implements IContactSyncProvider
{
	//init
	public static final String BUDDY_CONTACTS_UPLOAD_ENABLE = "contacts_sync_upload_contact_enable";
	/**
	 * Three states: empty means nothing to clear, "false" means a non-empty list was uploaded, and
	 * "true" means an empty list has replaced it.
	 */
	private static final String IS_UPLOADED_EMPTY_CONTACTS_LIST = "is_uploaded_empty_contact_list";

	//cmd
	private static final String METHOD_FULL_UPLOAD = "full";
	private static final String METHOD_PARTIAL_UPLOAD = "update";
	private static final String METHOD_REMOVE = "remove";

	//web
	private static final int SINGLE_TOKEN_RETRY_COUNT = 100;
	private static final long WAIT_INITIAL = 500;
	private static final long WAIT_PENDING = 5000;

	private static final String TAG = "BuddyContactSyncProv";
	/**
	 * Status codes that a check reply carries instead of JSON; only TOKEN_PENDING is acted on, as
	 * a reason to poll again.
	 */
	private static final int TOKEN_EXPIRED = 453;
	private static final int TOKEN_PENDING = 454;

	@Override
	public void contactSync(Context context, Account account, Bundle extras, SyncResult syncResult)
	{
		AccountManager accMan = AccountManager.get(context);
		String contactsUploadEnabled = accMan.getUserData(account, BUDDY_CONTACTS_UPLOAD_ENABLE);
		// A missing or empty value means disabled; otherwise Boolean.valueOf accepts only "true",
		// in any case, as enabled.
		boolean enabled = !TextUtils.isEmpty(contactsUploadEnabled) ? Boolean.valueOf(contactsUploadEnabled) : false;
		if (enabled)
		{
			if (uploadFullContactList(context, account, syncResult))
			{
				accMan.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "false");
			}
		}
		else
		{
			// Trace after upload is turned off: the flag is "false", so the empty list is sent and
			// the flag becomes "true". The next run clears it to "", and later runs do nothing
			// until a full upload sets "false" again. A failed empty upload leaves "false", so it
			// is retried on the next run.
			String uploadedEmpty = accMan.getUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST);
			if (!TextUtils.isEmpty(uploadedEmpty))
			{
				if (Boolean.valueOf(uploadedEmpty))
				{
					accMan.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "");
				}
				else
				{
					if (uploadEmptyContactList(context, syncResult))
					{
						accMan.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "true");
					}
				}
			}
		}
	}

	/**
	 * True only when a non-empty list was accepted. Whether the deltas were applied does not
	 * affect the result. A failed upload or delta poll is counted in syncResult.
	 */
	private boolean uploadFullContactList(Context context, Account account, SyncResult syncResult)
	{
		final boolean result;
		PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(context, account);
		if (collector != null)
		{
			// Rows of contacts that the collector reports as unpaired are deleted before the list
			// is uploaded.
			resolveNoPairedContact(context, collector);
			List<PhoneBookContact> contacts = collector.getAllNativeContacts();
			if (!contacts.isEmpty())
			{
				// On success the response object is the token string used to poll for the result.
				HttpActionResponse httpResponse = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, contacts));
				if (HttpActionResponse.Status.OK.equals(httpResponse.getStatus()))
				{
					waitTime(WAIT_INITIAL);
					List<PhoneDelta> phoneDeltas = downloadContactResponseIfAvailable(context, (String) httpResponse.getObj());
					// A null list means polling failed, was interrupted or ran out. The upload
					// itself succeeded, so the result is still true while the error is counted.
					if (phoneDeltas == null)
					{
						syncResult.stats.numIoExceptions++;
					}
					createAndJoinToNativeContact(context, account, collector, phoneDeltas);
					result = true;
				} else
				{
					syncResult.stats.numIoExceptions++;
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	private boolean uploadEmptyContactList(Context context, SyncResult syncResult)
	{
		final boolean result;
		// An empty "full" upload replaces the server's list with nothing; on success it pauses the
		// same 500 ms as a full upload does.
		HttpActionResponse httpResponse = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, new ArrayList<PhoneBookContact>()));
		if (HttpActionResponse.Status.OK.equals(httpResponse.getStatus()))
		{
			waitTime(WAIT_INITIAL);
			result = true;
		}
		else
		{
			syncResult.stats.numIoExceptions++;
			result = false;
		}
		return result;
	}

	private void createAndJoinToNativeContact(Context context, Account account, PhoneBookContactsCollector collector, List<PhoneDelta> phoneDeltas)
	{
		// no delta list when the token check did not succeed
		if (phoneDeltas == null)
		{
			return;
		}
		for (PhoneDelta phoneDelta : phoneDeltas)
		{
			Log.d(TAG, "add contact to buddies:" + phoneDelta);
		}
		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
		for (PhoneDelta phoneDelta : phoneDeltas)
		{
			switch (phoneDelta.getType())
			{
				case ADD:
					addContactOperations(context, account, collector, batchOperation, phoneDelta);
					break;
				case DEL:
					addDelContactOperations(collector, batchOperation, phoneDelta);
					break;
			}
			// Flushes once more than 100 operations are queued. The check runs after each delta,
			// and one delta can queue several rows, so a batch can go somewhat over 100.
			if (batchOperation.size() > 100)
			{
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	private void addContactOperations(Context context, Account account, PhoneBookContactsCollector collector, BatchOperation batchOperation,
									  PhoneDelta phoneDelta)
	{
		final ContactOperations contactOperations;
		PhoneBookContact pbContact = collector.getContactById(phoneDelta.getContactId());
		// When pbContact carries a raw contact id above -1, that row is updated. With -1, a new
		// raw contact is created under the account for the delta's login and number.
		if (pbContact.getRawContactId() > -1)
		{
			contactOperations = ContactOperations.updateExistingContact(context, pbContact.getRawContactId(), batchOperation);
		}
		else
		{
			contactOperations = ContactOperations.createNewContact(account, phoneDelta.getLogin(), phoneDelta.getNumber(), true, batchOperation);
		}
		// The phone map is looked up by the delta's number as sent, and "+" is prefixed only in
		// the written rows, e.g. 481234 is stored as +481234. The aggregation rule uses the raw
		// contact id held in PhoneIds.
		PhoneIds phoneIds = pbContact.getPhonesMap().get(phoneDelta.getNumber());
		contactOperations.addName(pbContact.getDisplayName());
		contactOperations.addPhone("+" + phoneDelta.getNumber(), phoneIds.getOriginalNumber(), phoneIds.getPhoneType(), phoneDelta.getLogin(), false);
		contactOperations.addFreeActions(phoneDelta.getLogin(), phoneIds.getOriginalNumber(), "+" + phoneDelta.getNumber(), phoneIds.getPhoneType(), phoneIds.getPhoneLabel());
		contactOperations.addPayActions(phoneIds.getOriginalNumber(), "+" + phoneDelta.getNumber(), phoneIds.getPhoneType(), phoneIds.getPhoneLabel());
		contactOperations.addAgregationRule(phoneIds.getRawContactId());
	}

	private void addDelContactOperations(PhoneBookContactsCollector collector, BatchOperation batchOperation, PhoneDelta phoneDelta)
	{
		PhoneBookContact pbContact = collector.getContactById(phoneDelta.getContactId());
		if (pbContact.getRawContactId() > -1)
		{
			// Counts the phones that have a row of ours (ourId above -1) to choose what to remove.
			// With two or more such phones, only the matching phone's rows go; with exactly one,
			// the whole raw contact is deleted.
			int matchedPhonesCount = 0;
			for (Entry<String, PhoneIds> e : pbContact.getPhonesMap().entrySet())
			{
				matchedPhonesCount = e.getValue().getOurId() > -1 ? matchedPhonesCount+1 : matchedPhonesCount;
			}
			if (matchedPhonesCount > 1)
			{
				PhoneIds matchedPhone = pbContact.getPhonesMap().get(phoneDelta.getNumber());
				if (matchedPhone != null)
				{
					addDelPhoneOperations(batchOperation, matchedPhone);
				}
			}
			else if (matchedPhonesCount == 1)
			{
				batchOperation.add(ContactOperations.newDeleteCpo(
						ContentUris.withAppendedId(RawContacts.CONTENT_URI, pbContact.getRawContactId())).build());
			}
			else
			{
				Log.w(TAG, "Cannot found matched phone to:" + phoneDelta + " on contact:" + pbContact);
			}
		}
	}

	private void addDelPhoneOperations(BatchOperation batchOperation, PhoneIds matchedPhone)
	{
		batchOperation.add(ContactOperations.newDeleteCpo(
				ContentUris.withAppendedId(Data.CONTENT_URI,
						matchedPhone.getOurId())).build());

		// Each optional mime-typed row uses -1 for absent, so only existing rows get a delete
		// operation. The phone row itself always gets one.
		if (matchedPhone.getOurMimeTypedAudioId() != -1)
		{
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(Data.CONTENT_URI,
							matchedPhone.getOurMimeTypedAudioId())).build());
		}
		if (matchedPhone.getOurMimeTypedAudioOutId() != -1)
		{
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(Data.CONTENT_URI,
							matchedPhone.getOurMimeTypedAudioOutId())).build());
		}
		if (matchedPhone.getOurMimeTypedVideoId() != -1)
		{
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(Data.CONTENT_URI,
							matchedPhone.getOurMimeTypedVideoId())).build());
		}
		if (matchedPhone.getOurMimeTypedMessageId() != -1)
		{
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(Data.CONTENT_URI,
							matchedPhone.getOurMimeTypedMessageId())).build());
		}
		if (matchedPhone.getOurMimeTypedMessageOutId() != -1)
		{
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(Data.CONTENT_URI,
							matchedPhone.getOurMimeTypedMessageOutId())).build());
		}
	}

	private List<PhoneDelta> downloadContactResponseIfAvailable(Context context, String token)
	{
		List<PhoneDelta> result = null;
		// Milliseconds spent waiting on pending replies, logged in whole seconds; e.g. 12 pending
		// replies give 60000 ms, logged as "60 s".
		long s = 0;
		for (int i = 0; i < SINGLE_TOKEN_RETRY_COUNT; i++)
		{
			HttpActionResponse httpResponse = HttpRequestTask.execute(context, new ContactCheckHttpAction(token));
			if (HttpActionResponse.Status.OK.equals(httpResponse.getStatus()))
			{
				result = (List<PhoneDelta>) httpResponse.getObj();
				break;
			}
			else
			{
				// Any status other than TOKEN_PENDING ends polling with a null result. On pending,
				// the method waits 5 s and polls again unless the thread was interrupted. The
				// inner break leaves only the switch; the break after the switch leaves the loop.
				switch (httpResponse.getStatusCode())
				{
					case TOKEN_PENDING:
						waitTime(WAIT_PENDING);
						s += WAIT_PENDING;
						if (Thread.currentThread().isInterrupted())
						{
							break;
						}
						continue;
					default:
						break;
				}
			}
			break;
		}
		Log.d(TAG, "got data after " + s/1000 + " s");
		return result;
	}

	/**
	 * An interrupt ends the wait early, is logged and the thread's interrupt status is restored.
	 * Polling stops once the thread is interrupted.
	 */
	private void waitTime(long t)
	{
		try
		{
			Thread.sleep(t);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "sleep interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	//helpers
	private void resolveNoPairedContact(Context context, PhoneBookContactsCollector collector)
	{
		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
		for (PhoneBookContact noPairedC : collector.getNoPairedNativeNumbers())
		{
			Log.d(TAG, "Cleanup no paired contact:" + noPairedC);
			// With several phones, the raw contact is kept only if some phone has both a foreign
			// id and one of ours; then only phones without a foreign id lose their rows. E.g.
			// phones (foreign 5, ours 7) and (foreign -1, ours 8): the contact stays and the
			// second phone's rows are deleted. A contact with one phone or none is deleted.
			if (noPairedC.getPhonesMap().size() > 1)
			{
				boolean delContact = true;
				for (Entry<String, PhoneIds> e : noPairedC.getPhonesMap().entrySet())
				{
					PhoneIds ids = e.getValue();
					delContact = ids.getForeignId() > -1 && ids.getOurId() > -1 ? false : delContact;
				}
				if (delContact)
				{
					batchOperation.add(ContactOperations.newDeleteCpo(
							ContentUris.withAppendedId(RawContacts.CONTENT_URI, noPairedC.getRawContactId())).build());
				}
				else
				{
					for (Entry<String, PhoneIds> e : noPairedC.getPhonesMap().entrySet())
					{
						PhoneIds ids = e.getValue();
						if (ids.getForeignId() == -1)
						{
							addDelPhoneOperations(batchOperation, ids);
						}
					}
				}
			}
			else
			{
				batchOperation.add(ContactOperations.newDeleteCpo(
								ContentUris.withAppendedId(RawContacts.CONTENT_URI, noPairedC.getRawContactId())).build());
			}
			// Executed once per contact, so each contact's deletions go out in their own batch.
			batchOperation.execute();
		}
	}
}
