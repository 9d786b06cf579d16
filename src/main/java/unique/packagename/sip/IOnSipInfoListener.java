/*
 * A listener that receives a contact's SIP URI together with an info string.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

public interface IOnSipInfoListener {
	void onSipInfo(SipUri contactSipUri, String info);
}
