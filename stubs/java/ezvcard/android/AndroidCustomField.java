// Replacement for ezvcard.android.AndroidCustomField (ez-vcard-android is not served): the X-ANDROID-CUSTOM property,
// a contacts-provider data row given as its MIME type and its data1..data15 values. Written for this project from
// its callers (AndroidCustomFieldScribe reads it, ContactOperations writes it to the provider).
package ezvcard.android;

import java.util.ArrayList;
import java.util.List;

import ezvcard.property.VCardProperty;

public class AndroidCustomField extends VCardProperty {
	private static final String ITEM = "vnd.android.cursor.item/";

	private String mimeType;
	private final List<String> values = new ArrayList<String>();

	/** The MIME type of the row; a short type ("nickname") stands for vnd.android.cursor.item/nickname. */
	public String getMimeType() {
		return mimeType.contains("/") ? mimeType : ITEM + mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public List<String> getValues() {
		return values;
	}
}
