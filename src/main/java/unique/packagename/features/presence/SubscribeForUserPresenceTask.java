/*
 * Runnable that subscribes to or unsubscribes from one user's SIP presence, as chosen by the
 * boolean given at construction. A null URI makes it do nothing. Any exception from the SIP
 * service is logged rather than thrown, so a failed subscription never escapes into the executor
 * running it.
 */
package unique.packagename.features.presence;

import android.util.Log;

import com.jalvatra.sip.SipUri;

import unique.packagename.sip.SipManager;

class SubscribeForUserPresenceTask implements Runnable {
    final WebPresenceManager manager;
	private SipUri mUri;
    private boolean mSubscribe;

	public SubscribeForUserPresenceTask(WebPresenceManager manager, SipUri uri, boolean subscribe) {
		this.manager = manager;
		this.mUri = uri;
        this.mSubscribe = subscribe;
	}
	
	@Override
	public void run() {
		if(mUri == null)
			return;
		
		subscribe(mUri);
	}
	
	private void subscribe(SipUri uri){
        if(mSubscribe){
            Log.d(WebPresenceManager.class.getSimpleName(), String.format("subscribing presence for uri: %s", uri));
        }else{
            Log.d(WebPresenceManager.class.getSimpleName(), String.format("unSubscribing presence from uri: %s", uri));
        }

		try {
			SipManager.getService().subscribeForPresence(uri, mSubscribe);
		} catch (Exception e) {
			Log.w("WebPresenceManager", "Error while subscribing for presence: ", e);
		}
	}
}
