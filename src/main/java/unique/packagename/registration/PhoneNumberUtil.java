package unique.packagename.registration;

import android.content.Context;

import com.jalvatra.vippie2.R;

/**
 * Phone number helpers for sign-up: cleaning a typed number and telling its country by its
 * international calling code (from R.array.countries_list).
 */
public class PhoneNumberUtil {

	/** a country: its ISO code and calling code */
	public static class Country {
		private final String mIso;
		private final int mCountryCode;

		Country(String iso, int countryCode) {
			mIso = iso;
			mCountryCode = countryCode;
		}

		public String getIso() {
			return mIso;
		}

		public int getCountryCode() {
			return mCountryCode;
		}

		@Override
		public String toString() {
			return mIso + " +" + mCountryCode;
		}
	}

	private final String[] mCountries;

	public PhoneNumberUtil(Context context) {
		mCountries = context.getResources().getStringArray(R.array.countries_list);
	}

	/**
	 * The country of an international number ("+44...", "0044..."), by its longest matching
	 * calling code; for a national number, the default country. Null when neither is known.
	 */
	public Country getCountryForNumberWithDefault(String number, String defaultIso) {
		String trimmed = number.trim();
		boolean international = trimmed.startsWith("+") || trimmed.startsWith("00");
		String digits = trimmed.replaceAll("[^0-9]", "");
		if (trimmed.startsWith("00")) {
			digits = digits.substring(2);
		}
		Country best = null;
		for (String entry : mCountries) {
			Country country = parse(entry);
			String code = String.valueOf(country.getCountryCode());
			if (international ? digits.startsWith(code) && (best == null || code.length() > String.valueOf(best.getCountryCode()).length())
					: country.getIso().equalsIgnoreCase(defaultIso)) {
				best = country;
			}
		}
		return best;
	}

	private static Country parse(String entry) {
		String iso = entry.substring(entry.indexOf('[') + 1, entry.indexOf(']'));
		String code = entry.substring(entry.indexOf("(+") + 2, entry.indexOf(')', entry.indexOf("(+")));
		return new Country(iso, Integer.parseInt(code));
	}

	/**
	 * The national part of a typed number: no spaces or signs, no international prefix with the
	 * given calling code, no leading trunk zeros. "+48 123-456-789" with "48" gives "123456789".
	 */
	public static String normalizeRawNumberForRegistration(String rawNumber, String countryCode) {
		String trimmed = rawNumber.trim();
		String digits = trimmed.replaceAll("[^0-9]", "");
		if (trimmed.startsWith("+") || trimmed.startsWith("00")) {
			if (trimmed.startsWith("00")) {
				digits = digits.substring(2);
			}
			if (countryCode != null && digits.startsWith(countryCode)) {
				digits = digits.substring(countryCode.length());
			}
		}
		return digits.replaceFirst("^0+", "");
	}

	/** whether the text looks like a phone number: digits with an optional "+" and separators */
	public static boolean isPhoneNumber(String text) {
		return text.trim().matches("\\+?[0-9][0-9 ()\\-.]*") && text.replaceAll("[^0-9]", "").length() >= 3;
	}
}
