/*
 * Lets the vCard library write and read IdCustomField as the text property X-LOGIN. The login is
 * written verbatim, and the whole value is read back as the login.
 */
package unique.packagename.contacts.vcard;

import java.util.List;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

/**
 * Writes and reads IdCustomField as "X-LOGIN:<login>".
 */
public class IdentifierCustomFieldScribe extends VCardPropertyScribe<IdCustomField> {

	public IdentifierCustomFieldScribe() {
		super(IdCustomField.class, "X-LOGIN");
	}

	@Override
	protected VCardDataType _defaultDataType(VCardVersion version) {
		return VCardDataType.TEXT;
	}

	@Override
	protected String _writeText(IdCustomField property, VCardVersion version) {
		return property.getLogin();
	}

	@Override
	protected IdCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
			VCardParameters parameters, List<String> warnings) {
		// The value is taken as it is, with no parsing or checks; an empty value gives an empty
		// login.
		return new IdCustomField(value);
	}
}
