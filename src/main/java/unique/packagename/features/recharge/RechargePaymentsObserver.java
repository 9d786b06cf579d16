/*
 * Receives payment-provider callbacks for the recharge screen. A supported result loads the
 * recharge amounts, an unsupported one shows a dialog, and purchase states are only logged.
 */
package unique.packagename.features.recharge;

import com.jalvatra.util.Log;

import unique.packagename.payment.ConstantsUtils.PurchaseState;
import unique.packagename.payment.PaymentsObserver;

class RechargePaymentsObserver implements PaymentsObserver {
		final AccountFragmentActivity activity;

		RechargePaymentsObserver(AccountFragmentActivity activity) {
			this.activity = activity;
		}
	
		@Override
		public void onPaymentSupported(boolean paymentSupported) {
			// Loads the amount list when supported. Otherwise it shows dialog 2, the activity's
			// DIALOG_BILLING_NOT_SUPPORTED_ID, whose OK button closes the screen.
			if (paymentSupported) {				
				GetRechargeAmountListSoapRequest task = new GetRechargeAmountListSoapRequest(activity, activity, true);
				task.execute(new Void[] {});					
			} else {	
				// billing not supported dialog
				activity.showDialog(2);
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseState state) {			
		    Log.d(String.format("RechargeActivity: Purchase finished with state: %s", state.name()));						
		}		
	}
