package unique.packagename.features.balance;

import java.math.BigDecimal;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * The balance as the server reported it: an amount and its currency code.
 */
public class Balance {

	private final double mAmount;
	private final String mCurrencyCode;

	public Balance(double amount, String currencyCode) {
		mAmount = amount;
		mCurrencyCode = currencyCode;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	/**
	 * The amount with the fraction digits of the settings, with the currency symbol, e.g. "$12.50".
	 */
	public String getFormatedBalance() {
		int digits = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_CURRENCY_FRACTION_DIGITS).getValueInt();
		return Money.getFormatedValueCurrency(BigDecimal.valueOf(mAmount).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString());
	}
}
