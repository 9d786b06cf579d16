package com.jalvatra.sip;

/**
 * A SIP address in the form events keep it: an event's number column holds its user part. A
 * number loses its spaces, dashes and brackets, so "+48 600-100-200" typed by the user and
 * "+48600100200" received from the server name the same thread.
 */
public class SipFormattedUri extends SipUri {

	public SipFormattedUri(SipUri uri, boolean external) {
		super(formatUser(uri.getUser()), uri.getHost(), uri.getDisplayName(), uri.getParams());
		setScheme(uri.getScheme());
		setExternal(external);
	}

	/**
	 * Logins stay as they are; numbers keep only digits and + * #.
	 */
	public static String formatUser(String user) {
		if (user != null) {
			String compact = user.replaceAll("[\\s\\-()]", "");
			if (compact.length() > 0 && isNumeric(compact)) {
				return compact;
			}
		}
		return user;
	}

	@Override
	public SipFormattedUri buildFormattedUri(boolean compareNumbers) {
		return this;
	}
}
