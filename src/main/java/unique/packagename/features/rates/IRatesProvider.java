/*
 * Callback that receives fetched rate entries and a set of country ISO codes.
 */
package unique.packagename.features.rates;

import java.util.Set;

public interface IRatesProvider {
    public void onRates(RateEntries entries);

    public void onIsoListReady(Set<String> isoList);
}
