/*
 * Contact sync callbacks: one delivers a response string, the other takes no data.
 */
package unique.packagename.sip;

public interface IOnSyncContactsListener {
	void onSynchronizedContactsChanged(String response);
	void onSipContactsSyncInited();
}
