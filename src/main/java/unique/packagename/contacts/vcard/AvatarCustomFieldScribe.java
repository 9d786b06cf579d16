/*
 * Lets the vCard library write and read AvatarCustomField as the text property X-AVATAR, in the
 * form "TYPE:value".
 */
package unique.packagename.contacts.vcard;

import java.util.List;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

/**
 * Writes and reads AvatarCustomField as "X-AVATAR:ATT_ID:<id>" (or TEMP_ID).
 */
public class AvatarCustomFieldScribe extends VCardPropertyScribe<AvatarCustomField> {

	public AvatarCustomFieldScribe() {
		super(AvatarCustomField.class, "X-AVATAR");
	}

	@Override
	protected VCardDataType _defaultDataType(VCardVersion version) {
		return VCardDataType.TEXT;
	}

	@Override
	protected String _writeText(AvatarCustomField property, VCardVersion version) {
		// For example, TEMP_ID with the value "abc" is written as "TEMP_ID:abc".
		return property.getType().name() + ":" + property.getValue();
	}

	@Override
	protected AvatarCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
			VCardParameters parameters, List<String> warnings) {
		// The text is split at the first colon only, so a value that contains colons stays whole:
		// "ATT_ID:a:b" gives ATT_ID and "a:b". Text with no colon, or with a prefix that is
		// neither ATT_ID nor TEMP_ID, throws instead of returning a field.
		int colon = value.indexOf(':');
		return new AvatarCustomField(AvatarCustomField.AvatarType.valueOf(value.substring(0, colon)),
				value.substring(colon + 1));
	}
}
