package unique.packagename.payment;

/**
 * Constants of the in-app payments.
 */
public class ConstantsUtils {

	/**
	 * State of a purchase as a PaymentsProvider reports it to its observer.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
