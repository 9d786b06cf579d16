/*
 * Callbacks for an address classified as SIP, XMPP or unresolved.
 */
package unique.packagename.messages;

public interface IAddressHandler {

	void handleAsSipAddress(String lowerCase);

	void handleAsXmppAddress(String lowerCase);

	void handleUnresolvedAddress(String lowerCase);

}
