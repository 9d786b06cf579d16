/*
 * GooglePay runs this HTTP task synchronously through runInSyncMode to get a transaction id. Its
 * asynchronous result callback ignores the response, so only the returned value counts.
 */
package unique.packagename.features.recharge;

import android.content.Context;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

	class GetTransactionIdTask extends
			HttpRequestAsyncTask {
		final GooglePay googlePay;
	
		public GetTransactionIdTask(GooglePay googlePay, Context context) {	
			super(context);
			this.googlePay = googlePay;
		}
		
		@Override
		public void onResponseResult(HttpActionResponse response) {
						
			// do nothing			
		}
		
	}
