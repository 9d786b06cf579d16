package unique.packagename.features.recharge;

import android.content.Context;

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

	/**
	 * Vippie2 System web service integration.
	 * This request confirm that payment is made
	 *
	 */
class FinalizeTransactionTask extends
			HttpRequestAsyncTask {

		private HttpAction mAction;
		final AccountFragmentActivity activity;
	
		/**
		 * Run only in synchronous mode, and the caller reads the returned response, so the
		 * callback has no work.
		 */
		public FinalizeTransactionTask(AccountFragmentActivity activity, Context context) {	
			super(context);
			this.activity = activity;
		}
		
		@Override
		public void onResponseResult(HttpActionResponse response) {
						
			// do nothing			

		}
		
	}
