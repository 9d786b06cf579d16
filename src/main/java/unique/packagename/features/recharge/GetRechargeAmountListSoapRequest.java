package unique.packagename.features.recharge;

import android.content.Context;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Arrays;

import unique.packagename.http.SoapAction;
import unique.packagename.http.SoapActionResponse;
import unique.packagename.http.SoapRequestAsyncTask;

	/**
	 * Vippie2 System web service integration.
	 * This request get list of available payment amounts
	 * to retrieve balance minutes / seconds
	 * for current Vippie2 System account.
	 *
	 */
class GetRechargeAmountListSoapRequest extends
			SoapRequestAsyncTask {

		// define SOAP request to get recharge amounts
		private SoapAction action = new SoapAction.ChargeAmountsSoapAction();
		final AccountFragmentActivity activity;
	
		public GetRechargeAmountListSoapRequest(AccountFragmentActivity activity, Context context, boolean displayProgress) {	
			super(context, displayProgress);
			this.activity = activity;
		}

		/**
		 * Only an OK response replaces the list adapter. On failure the earlier adapter stays, or
		 * none, in which case clicks do nothing.
		 */
		@Override
		public void onResponseResult(SoapActionResponse response) {
			if (response.getStatus()==SoapActionResponse.RESPONSE_CODE_OK) {
				
				// The cast relies on ChargeAmountsSoapAction returning RechargeAmount[].
				RechargeAmount[] parsedResponse = (RechargeAmount[]) action.parseResponse(response.getResponse());
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(parsedResponse)));				
		        activity.mRechargeList.setAdapter(new ChargeAmountsAdapter(activity, activity, 
		        		R.layout.recharge_list_row, parsedResponse));
			} else {
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
			}			
		}

		@Override
		public SoapAction getRequest() {
			return action;
		}
	}
