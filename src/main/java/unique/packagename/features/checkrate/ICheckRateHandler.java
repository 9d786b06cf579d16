package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Asks the server what a paid call and a paid SMS to a number cost; the answer goes to the
 * registered listeners.
 */
public interface ICheckRateHandler {

	interface ICheckRateListener {
		void onCheckRate(RateInfo rateInfo);

		void onError();
	}

	/**
	 * mPrefix is the number (or prefix) the rates are for.
	 */
	class RateInfo {
		public String mPrefix;
		public String mRate;
		public String mSmsRate;
	}

	void check(Context context, String userName, String password, String number);

	void registerListener(ICheckRateListener listener);

	void unregisterListener(ICheckRateListener listener);
}
