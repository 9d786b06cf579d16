// Replacement for ezvcard.android.AndroidCustomFieldScribe (ez-vcard-android is not served): reads and writes the
// X-ANDROID-CUSTOM property ("mime/type;value1;value2;...") as an AndroidCustomField. Written for this project
// from its callers.
package ezvcard.android;

import java.util.List;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

	public AndroidCustomFieldScribe() {
		super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
	}

	@Override
	protected VCardDataType _defaultDataType(VCardVersion version) {
		return VCardDataType.TEXT;
	}

	@Override
	protected String _writeText(AndroidCustomField property, VCardVersion version) {
		Object[] parts = new Object[property.getValues().size() + 1];
		parts[0] = property.getMimeType();
		for (int i = 0; i < property.getValues().size(); i++) {
			parts[i + 1] = property.getValues().get(i);
		}
		return structured(parts);
	}

	@Override
	protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
			VCardParameters parameters, List<String> warnings) {
		AndroidCustomField field = new AndroidCustomField();
		StructuredIterator it = structured(value);
		field.setMimeType(it.nextString());
		while (it.hasNext()) {
			String v = it.nextString();
			field.getValues().add(v == null ? "" : v);
		}
		return field;
	}
}
