/*
 * Gets a transaction id from the app's own server in the background, then starts the Google Play
 * purchase flow on the main thread with that id as the developer payload. The result returns to
 * the activity's onActivityResult under request code 1001.
 */
package unique.packagename.features.recharge;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

	public class BuyItemAsyncTask extends AsyncTask<String, String, String> {
		final AccountFragmentActivity activity;
		
		/**
		 * Stays -1 when the server call throws RemoteException, so the purchase still starts with
		 * payload "-1".
		 */
		long safeCode = -1;

		protected BuyItemAsyncTask(AccountFragmentActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// get transactionId from trusted Server
	    	try {		    						    	
	    		safeCode = activity.mPay.getTransactionIdFromOwnServer();
	    		
			} catch (RemoteException e) {			
				e.printStackTrace();
			}
			return params[0];
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			try {
				// Arguments are billing API version 3, the SKU passed to execute, item type inapp
				// and the transaction id as a string.
				Bundle buyIntentBundle = activity.mPay.mService.getBuyIntent(
						3, activity.getPackageName(), result, "inapp", "" + safeCode); //$NON-NLS-1$
				PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"); //$NON-NLS-1$
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
						1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

	}
