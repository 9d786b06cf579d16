/*
 * Holds call rates and SMS rates in two separate lists, both created empty in the constructor. The
 * add methods append entries without checking for duplicates. The getters return the live lists
 * rather than copies, so any change a caller makes shows up here.
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

public class RateEntries {
    /**
     * List of all call rates
     */
    ArrayList<RateEntry> mCallRates;
    /**
     * List of all sms rates
     */
    ArrayList<RateEntry> mSmsRates;

    public RateEntries() {
        this.mCallRates = new ArrayList<RateEntry>();
        this.mSmsRates = new ArrayList<RateEntry>();
    }

    public void addCallRateEntry(RateEntry rateEntry) {
        this.mCallRates.add(rateEntry);
    }

    public void addSmsRateEntry(RateEntry rateEntry) { this.mSmsRates.add(rateEntry); }

    public ArrayList<RateEntry> getCallRatesList() {
        return mCallRates;
    }

    public ArrayList<RateEntry> getSmsRatesList() {
        return mSmsRates;
    }
}
