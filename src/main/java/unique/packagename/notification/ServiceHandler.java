/*
 * Runs fireNotification on the service's background looper for each refresh message, but only once
 * the account reports that the events sync has finished. A positive answer is cached, so later
 * refreshes skip the account lookup. A negative answer is checked again on the next message.
 */
package unique.packagename.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import unique.packagename.contacts.auth.Authenticator;

final class ServiceHandler extends Handler {
    final NotificationService service;
    /**
     * Once this becomes true it stays true for the handler's lifetime.
     */
    boolean isNotifyAllowed = false;
    
    public ServiceHandler(NotificationService service, Looper looper) {
        super(looper);
        
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        // notifications are held back until the events sync has finished
        if (isNotifyAllowed()) {
            service.fireNotification();
        }
    }

    private boolean isNotifyAllowed() {
        boolean result = false;
        
        if (isNotifyAllowed) {
            result = true;
        } else {
            // With no account, the result stays false and nothing is notified.
            Account account = Authenticator.getAccount(service);
            
            if (account != null) {
                // Any non-empty value stored under the sync-finished key counts as finished.
                result = !TextUtils.isEmpty(
                        AccountManager.get(service).getUserData(
                                account, 
                                "com.jalvatra.vippie2.EVENTS_SYNC_FINISHED"));
                isNotifyAllowed = result;
            }
        }
        
        return result;
    }
}
