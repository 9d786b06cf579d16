/*
 * Holds the connection to the Google Play billing service and the purchase steps that use it. The
 * activity binds with mServiceConn; on connection mService is stored and owned purchases are
 * replayed, each finalized on the server in a thread and then consumed. buyItem and queryForItems
 * start the activity's tasks. getTransactionIdFromOwnServer makes the blocking server call that
 * BuyItemAsyncTask runs in the background.
 */
package unique.packagename.features.recharge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

	public class GooglePay {
		/**
		 * Null until the service connects and again after it disconnects; calls made then throw,
		 * and the callers here catch the exception.
		 */
		public IInAppBillingService mService;
		final AccountFragmentActivity activity;
		ServiceConnection mServiceConn;
	
		public GooglePay(AccountFragmentActivity activity) {
			this.activity = activity;
			mServiceConn = new ServiceConnection() {
				   @Override
				   public void onServiceDisconnected(ComponentName name) {
				       mService = null;
				   }

				   @Override
				   public void onServiceConnected(ComponentName name, IBinder service) {
				       mService = IInAppBillingService.Stub.asInterface(service);
				       // Runs on every connection, so purchases left unconsumed by an earlier
				       // session are finalized and consumed.
				       queryForPurchases();
				   }
				};
		}
		
		// query recharge amounts from the server
		public void queryForItems() {
			// The amount list comes from the SOAP service and does not depend on the billing
			// connection.
			GetRechargeAmountListSoapRequest task = new GetRechargeAmountListSoapRequest(activity, activity, true);
			task.execute(new Void[] {});					
		}
		
		public void buyItem(String sku) {
			BuyItemAsyncTask task =  new BuyItemAsyncTask(activity);
	        task.execute(sku);			
		}
		
		public void unbind() {
			if (mService != null) {
			    // Skips unbinding when the service never connected or has disconnected.
			    activity.unbindService(mServiceConn);
			}			
		}
		
		public void queryForPurchases() {
			try {
				
		    	// A null continuation token asks for the first page of owned inapp items, and no
		    	// further page is requested.
		    	Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
		    	int response = ownedItems.getInt("RESPONSE_CODE");
		    	// 0 is the billing API's OK response code; any other code leaves purchases
		    	// untouched.
		    	if (response == 0) {		    		
		    		ArrayList<String> purchaseDataList = 
	    			   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");	    			    			    
		    		ArrayList<String> signatureList = 
	    			   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");    			
		    		// The data and signature lists are parallel, so index i pairs each purchase
		    		// with its signature.
		    		for (int i=0; i<purchaseDataList.size(); i++) {
		    			final String signedData = purchaseDataList.get(i);
		    			final String dataSignature = signatureList.get(i);
		    			Thread t1 = new Thread(new Runnable() {
		    				@Override
		    				public void run() {		
		    					activity.finalizeTransactionOnRemoteServer(signedData, dataSignature);							
		    				}
		    			});
		    			t1.start();	    			    			    		    			   			    			
		    			JSONObject jsonObj = new JSONObject(signedData);
		    			// Consumption starts right after the finalize thread starts, not after it
		    			// finishes. A JSON error here ends the loop for the remaining purchases.
		    			consumePurchase(jsonObj.getString("purchaseToken"));
		    		}
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void consumePurchase(final String purchaseToken) {
			// consumePurchase is a blocking call to the service, so it runs on its own thread with
			// errors only printed.
			Thread t1 = new Thread() {
				public void run() {
					try {
						mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			};
			t1.start();
		}
		
		/**
		 * Service method that allows to execute synchronous call
		 * to remote server to get unique id from own Server for ensuring None Repudiation.
		 * @return unique Id from own Server
		 * @throws RemoteException
		 */
		protected long getTransactionIdFromOwnServer() throws RemoteException {		
			GetTransactionIdTask getTransactionIdTask = 
					new GetTransactionIdTask(this, activity);
			HttpActionResponse actionResponse = 
					getTransactionIdTask.runInSyncMode(HttpAction.GooglePaymentId);	
			if (Status.OK.equals(actionResponse.getStatus())) {
				long transactionId;
				// handle OK response
				String[] results = actionResponse.getResults();
				// Exactly one result is expected, and its text is parsed as a long. A missing,
				// empty or multi-value result, or a non-OK status, ends in RemoteException.
				if (results!=null && results.length==1) {
					transactionId = Long.parseLong(results[0]);
					Log.d(String.format(
							"BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server", 
							transactionId));					
				} else {
					Log.w("BillingService.GetPurchaseInformation Empty transaction Id");
					throw new RemoteException();
				}						
				return transactionId;			
			} else {
				Log.w("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
				throw new RemoteException();
			}		
		}
	}
