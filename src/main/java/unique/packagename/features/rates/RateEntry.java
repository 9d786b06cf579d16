package unique.packagename.features.rates;

/**
 * One row of the rates lists: a destination and its price.
 */
public class RateEntry {

	private final String mCountry;
	private final String mRate;

	public RateEntry(String country, String rate) {
		mCountry = country;
		mRate = rate;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getRate() {
		return mRate;
	}
}
