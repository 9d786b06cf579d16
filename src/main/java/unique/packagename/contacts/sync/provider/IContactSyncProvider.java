/*
 * Contract for one sync pass over the device contacts for an account, with failures counted in the
 * SyncResult.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public interface IContactSyncProvider {

	void contactSync(Context context, Account account, Bundle extras, SyncResult syncResult); 
}
