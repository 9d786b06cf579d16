/*
 * Holds four credential strings and builds them from a value like "user;password;realm;domain",
 * split on semicolons in that order. A null value or a malformed one gives an instance with all
 * four fields null.
 */
package com.jalvatra.sip;

public class AuthInfo {
	public final String user;
	public final String password;
	public final String realm;
	public final String domain;

	private AuthInfo(String user, String password, String realm, String domain) {
		this.user = user;
		this.password = password;
		this.realm = realm;
		this.domain = domain;
	}

	public static AuthInfo parse(String value) {
		AuthInfo result = null;

		if (value == null) {
			result = new AuthInfo(null, null, null, null);
		} else {
			String[] parts = value.trim().split(";");
			// Any count other than four gives all-null fields, so "a;b;c" fails, and so does
			// "a;b;c;", because split drops trailing empty strings.
			if (parts.length != 4) {
				result = new AuthInfo(null, null, null, null);
			} else {
				result = new AuthInfo(parts[0], parts[1], parts[2], parts[3]);
			}
		}

		return result;
	}
}
