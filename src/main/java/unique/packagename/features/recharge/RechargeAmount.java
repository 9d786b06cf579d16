package unique.packagename.features.recharge;

import java.util.Locale;

/**
 * One recharge offer of the online shop: an amount, or only a description.
 */
public class RechargeAmount {

	private final Double mAmount;
	private final String mDescription;

	public RechargeAmount(Double amount, String description) {
		mAmount = amount;
		mDescription = description;
	}

	public Double getAmount() {
		return mAmount;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The in-app product id of this amount in the given currency, e.g. "recharge_usd_10".
	 */
	public String getProductId(String currencyCode) {
		return String.format(Locale.US, "recharge_%s_%d", currencyCode.toLowerCase(Locale.US), Math.round(mAmount));
	}

	@Override
	public String toString() {
		return mAmount + " " + mDescription;
	}
}
