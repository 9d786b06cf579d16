/*
 * Contract for looking up the app's feature handlers, implemented by FeaturesManager. Only the
 * payments provider lookup needs a Context.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public interface IFeaturesManager {
    GeolocationManager getGeolocationManager();

    IBalanceHandler getBalanceHandler();

    ICheckRateHandler getCheckRateHandler();

    ICallbackHandler getCallbackHandler();

    PaymentsProvider getPaymentsProvider(Context ctx);
}
