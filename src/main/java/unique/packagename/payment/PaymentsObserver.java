/*
 * Callbacks through which a payments provider reports support and purchase results.
 */
package unique.packagename.payment;

public interface PaymentsObserver {
    void onPaymentSupported(boolean supported);

    void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState);

}
