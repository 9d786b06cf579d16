package unique.packagename.features.balance;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Puts the currency symbol of the settings on the left or the right of a value.
 */
public class Money {

	public static String getFormatedValueCurrency(String value) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		String symbol = editor.get(SettingsEditor.KEY_CURRENCY_SYMBOL).getValue();
		if (editor.get(SettingsEditor.KEY_CURRENCY_ON_LEFT).getValueBoolean()) {
			return symbol + value;
		}
		return value + " " + symbol;
	}
}
