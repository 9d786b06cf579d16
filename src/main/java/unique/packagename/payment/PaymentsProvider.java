/*
 * Base for payment back ends: subclasses implement support checks, purchases and restore, and
 * report results to a single registered observer. The observer starts as a no-op stub, so
 * callbacks made before registration are dropped; registering replaces it, while unregistering or
 * close() sets it to null.
 */
package unique.packagename.payment;

import android.content.Context;

public abstract class PaymentsProvider {
    protected Context mContext;
    protected PaymentsObserver mPaymentsObserver = new PaymentsObserverStub();

    protected PaymentsProvider(Context context) {
        mContext = context;
    }

    public abstract void setAction(PaymentAction action);

    public abstract boolean isPaymentsSupported();

    public abstract boolean requestPurchase(String itemId);

    public abstract void restoreTransaction();

    public void registerObserver(PaymentsObserver observer) {
        mPaymentsObserver = observer;
    }

    public void unregisterObserver() {
        mPaymentsObserver = null;
    }

    public void close() {
        unregisterObserver();
    }

    public enum PaymentAction {

        RECHARGE;
    }

    /**
     * Empty callbacks used as the initial observer.
     */
    public static class PaymentsObserverStub implements PaymentsObserver {

        @Override
        public void onPaymentSupported(boolean supported) {

        }

        @Override
        public void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState) {

        }

    }
}
