/*
 * Holds one shared set of feature handlers (balance, rate check, callback, geolocation and
 * payments) and hands them out through IFeaturesManager. getInstance builds the single instance
 * the first time it is called. The constructor fills the balance, rate-check, callback and
 * geolocation fields once, so their getters keep returning the same objects after that. Only the
 * payments provider is built later, on demand, from the Context passed to its getter.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.VippieBalance;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.VippieHttpCheckRate;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public class FeaturesManager implements IFeaturesManager {

    private static IFeaturesManager sInstance = null;
    private GeolocationManager mGeolocationManager;
    private IBalanceHandler mBalanceHandler;
    private ICheckRateHandler mCheckRateHandler;
    private ICallbackHandler mCallbackHandler;
    private PaymentsProvider mPaymentsProvider;
    private AvatarShape mAvatarShape;


    /**
     * Creation is guarded by a lock on the class object, so two threads calling this at the same
     * time cannot build two managers. The first call also runs the constructor's handler creation.
     */
    public static IFeaturesManager getInstance() {
        synchronized (FeaturesManager.class) {
            if (sInstance == null) {
                sInstance = new FeaturesManager();
            }
        }
        return sInstance;
    }

    private FeaturesManager() {

        mBalanceHandler = createBalanceHandler();
        mCheckRateHandler = createCheckRateHandler();
        mCallbackHandler = createCallbackHandler();
        mGeolocationManager = new GeolocationManager();

    }

    @Override
    public GeolocationManager getGeolocationManager() {
        return mGeolocationManager;
    }

    @Override
    public IBalanceHandler getBalanceHandler() {
        return mBalanceHandler;
    }

    @Override
    public ICheckRateHandler getCheckRateHandler() {
        return mCheckRateHandler;
    }

    @Override
    public ICallbackHandler getCallbackHandler() {
        return mCallbackHandler;
    }

    /**
     * The provider is built from ctx only while the field is still null. Once a provider is held,
     * later calls return it and ignore their ctx.
     */
    @Override
    public PaymentsProvider getPaymentsProvider(Context ctx) {
        if (mPaymentsProvider == null) {
            mPaymentsProvider = createProvider(ctx);
        }
        return mPaymentsProvider;
    }

    private IBalanceHandler createBalanceHandler() {
        return new VippieBalance();
    }

    private ICheckRateHandler createCheckRateHandler() {
        return new VippieHttpCheckRate();
    }

    private ICallbackHandler createCallbackHandler() {
        return null;
    }

    private static PaymentsProvider createProvider(Context ctx) {
        return null;
    }

}
