/*
 * Classifies an address string and routes it to one of two IAddressHandler callbacks. Static
 * helpers add or remove a scheme prefix such as "sip:".
 */
package unique.packagename.messages;

public class AddressHandleDispatcher {
	
	public final static String SIP_PREFIX = "sip";
	
	private static final String SIP_REGEX = "^sip:\\S+@?[^@]*|\\S+@?[^@]*$";
	
	public void dispatch(String address, IAddressHandler handler) {
		if(isSipAddress(address)) {
			handler.handleAsSipAddress(address);
		} else {
			handler.handleUnresolvedAddress(address);
		}
	}

	public static boolean isSipAddress(String address) {
		return address.matches(SIP_REGEX);
	}

	/**
	 * Adds "prefix:" only when it is missing. For example, ("sip", "123") gives "sip:123", while
	 * "sip:123" is returned unchanged.
	 */
	public static String appendPrefixIfNeeded(String prefix, String uriOrNumber) {
		return uriOrNumber.startsWith(String.format("%s:", prefix)) ? uriOrNumber :
			String.format("%s:%s", prefix, uriOrNumber);
	}
	
	/**
	 * The prefix is used as a regex, and the first "prefix:" found anywhere in the string is
	 * removed. For example, "sip:a@host" becomes "a@host".
	 */
	public static String trimPrefix(String prefix, String uri) {
		return uri.replaceFirst(String.format("%s:", prefix), "");
	}
	
	public static String trimSipPrefix(String uri) {
		return trimPrefix(SIP_PREFIX, uri);
	}
}
