package unique.packagename.contacts.vcard;

import ezvcard.property.VCardProperty;

/**
 * X-LOGIN: the app login of the contact a card describes.
 */
public class IdCustomField extends VCardProperty {

	private final String mLogin;

	public IdCustomField(String login) {
		mLogin = login;
	}

	public String getLogin() {
		return mLogin;
	}
}
