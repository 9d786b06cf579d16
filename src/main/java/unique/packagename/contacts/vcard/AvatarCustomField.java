package unique.packagename.contacts.vcard;

import ezvcard.property.VCardProperty;

/**
 * X-AVATAR: the photo of a sent contact card, as the id of an uploaded attachment (ATT_ID) or of a
 * local file not uploaded yet (TEMP_ID).
 */
public class AvatarCustomField extends VCardProperty {

	public enum AvatarType {
		ATT_ID, TEMP_ID
	}

	private final AvatarType mType;
	private final String mValue;

	public AvatarCustomField(AvatarType type, String value) {
		mType = type;
		mValue = value;
	}

	public static AvatarCustomField item(AvatarType type, String value) {
		return new AvatarCustomField(type, value);
	}

	public AvatarType getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}
}
