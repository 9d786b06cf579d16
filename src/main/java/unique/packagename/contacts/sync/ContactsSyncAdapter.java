/*
 * Runs the contacts sync that the platform schedules for an account and reports its progress by
 * broadcast. Each run broadcasts a start marker and hands the account to BuddyContactSyncProvider,
 * which records failures in the shared SyncResult. It then broadcasts ok or fail, depending on
 * whether that result holds any soft or hard error.
 */
package unique.packagename.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import unique.packagename.contacts.sync.provider.BuddyContactSyncProvider;
import unique.packagename.contacts.sync.provider.DownloadPbxContactToNativePhoneBookSyncProvider;
import unique.packagename.contacts.sync.provider.IContactSyncProvider;
import unique.packagename.contacts.sync.provider.PayCallToAllPhoneBookContactSyncProvider;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter
{
	private static final String TAG = "ContactsSyncAdapter";
	/**
	 * Serves both as the broadcast action and as the key of the extra that carries SYNC_STARTED,
	 * SYNC_RESULT_OK or SYNC_RESULT_FAILED.
	 */
	public static final String CONTACTS_SYNC_ACTION = "com.jalvatra.vippie2.CONTACTS_SYNC";
	public static final String SYNC_STARTED = "start";
	public static final String SYNC_RESULT_FAILED = "fail";
	public static final String SYNC_RESULT_OK = "ok";
	/**
	 * Account user-data key that is set to "true" after a run that ends without errors; nothing
	 * here ever clears it.
	 */
	public static final String CONTACTS_FINISHED_SYNC = "com.jalvatra.vippie2.CONTACTS_FINISHED_SYNC";

	public ContactsSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
						ContentProviderClient provider, SyncResult syncResult)
	{
		notifySync(account, SYNC_STARTED);

		syncUploadPhones(account, extras, syncResult);

		// A failed upload or poll increments numIoExceptions, which SyncResult counts as a soft
		// error, so such a run is reported as failed.
		if (syncResult.hasSoftError() || syncResult.hasHardError())
		{
			notifySync(account, SYNC_RESULT_FAILED);
		}
		else
		{
			notifySync(account, SYNC_RESULT_OK);
		}
	}

	private void syncDownloadContact(Account account, Bundle extras, SyncResult syncResult)
	{
		IContactSyncProvider provider = new DownloadPbxContactToNativePhoneBookSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);
	}

	private void notifySync(Account account, String result)
	{
		AccountManager accMgr = AccountManager.get(getContext());
		// The finished flag is written before the broadcast, so receivers of the ok result can
		// already read it.
		if (result.equals(SYNC_RESULT_OK))
		{
			accMgr.setUserData(account, CONTACTS_FINISHED_SYNC, "true");
		}
		Intent i = new Intent(CONTACTS_SYNC_ACTION);
		i.putExtra(CONTACTS_SYNC_ACTION, result);
		getContext().sendBroadcast(i);
	}

	private void assignPayCallToAllPhoneBookContacts(Account account, Bundle extras, SyncResult syncResult)
	{
		IContactSyncProvider provider = new PayCallToAllPhoneBookContactSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);
	}

	private void syncUploadPhones(Account account, Bundle extras, SyncResult syncResult)
	{
		IContactSyncProvider provider = new BuddyContactSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);
	}
}
