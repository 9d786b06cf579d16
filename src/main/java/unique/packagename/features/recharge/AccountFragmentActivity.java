/*
 * Shows the account screen, with the current balance, a bonus-minutes section, a recharge list and
 * rows that open other screens (plans, numbers, rates, transfer, web top-up, bonus). Balance
 * updates come back from the IBalanceHandler through mBalanceListener, which hands them to
 * mHandler so the views change on the main thread. onCreate binds the Google Play billing service
 * through GooglePay, builds the widgets, picks a payment mode and asks for the recharge amounts
 * that fill mRechargeList. A purchase goes from a row click to requestPurchaseOnItemClick, then
 * GooglePay.buyItem, then BuyItemAsyncTask, which starts the Play flow with request code 1001.
 * onActivityResult then finalizes the purchase on the server on a separate thread and consumes it.
 * The balance listener is registered in initLayoutWidgets and removed in onDestroy, and the
 * billing connection is released in onPause only when the activity is finishing.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.transfer.TransferActivity;
import unique.packagename.http.GooglePaymentFinalize;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.payment.PaymentsProvider.PaymentAction;
import unique.packagename.widget.LinearListView;

/**
 * Vippie V2 Recharge service provides for user ability
 * for making payment for Vippie credit.
 *
 */
public class AccountFragmentActivity extends	VippieActionBarActivity {

	// this constants are used to
	// specify which dialog should
	// be displayed
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * RechargePaymentsObserver calls showDialog(2) with a literal, so changing this value breaks
	 * the billing-not-supported dialog.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	/**
	 * Shown by setupInAppPayments when SIP is not registered; like every dialog here, its OK
	 * button finishes the activity.
	 */
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;

	/**
	 * MSG_SET_BALANCE carries the formatted balance string in msg.obj, while MSG_GET_BALANCE has
	 * no payload and only triggers a refresh.
	 */
	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_GET_BALANCE = 10;

	// this constants are used for
	// formatting values in UI
	static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0"); //$NON-NLS-1$
	// top balance format
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");//$NON-NLS-1$

	// value to output in dialogs displaying billing errors
	private String mAccountType;

	// UI widgets
	Context mContext;	
	private LinearLayout mNumbers;	

	private LinearLayout mMobileTopUp;

	private LinearLayout mTransfer;

	private LinearLayout mPlans;

	private LinearLayout mRates;

	private View mTopbar;

	private LinearLayout mBonusSection;

	// listview amounts for charges
	LinearListView mRechargeList;

	// web payments button
	private TextView mWebPaymentRow;

	// bonus button
	private TextView mGetMoreRow;

	private TextView mOffers;

	private View mButtonPayment;

	private LinearLayout mBonusItemsSection;

	private TextView mBonusEmpty;

	// display current balance
	TextView mBalanceText;

	// balance handler provides listener to receive balance from server
	// and returns current balance
	private IBalanceHandler mBalanceHandler;

	// in app payments provider for Play Google Market
	GooglePay mPay;

	// in app payment provider for Vippie2 System
	private PaymentsProvider mPaymentProvider;

	// observer for in app payments service for Play Google Market
	// need for receiving current status according
	// to request in app payment provider
	// - result of payment purchase
	// - result of check is in app billing supported
	private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver(this);

	// UI handler
	// INPUT:
	// 		<b>MSG_SET_BALANCE</b> -> news about new balance	
	// 		<b>MSG_GET_BALANCE</b> -> request balance refresh
	Handler mHandler = new Handler() {

		// The Handler is created while the activity object is built on the main thread, so
		// handleMessage runs there even when a message is sent from a background callback.
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SET_BALANCE: {
					// Every sender in this class puts balance.getFormatedBalance() in obj, which
					// is why the String cast holds.
					SpannableString spannedText = prepareBalanceBtnText((String) msg.obj);
					mBalanceText.setText(spannedText);
					break;										
				}
				case MSG_GET_BALANCE:
					// Looks the handler up again rather than using mBalanceHandler, which
					// onDestroy sets to null. The refreshed value comes back later through
					// mBalanceListener.onBalance as MSG_SET_BALANCE.
					IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
					if (balanceHandler!=null) {
						balanceHandler.check(AccountFragmentActivity.this.getContext(), IBalanceHandler.OnAction.REFRESH);
					}
					break;			
				default:
					break;
				}
				
			}
		
		// Scales the balance text by screen density: low density or below leaves it unscaled,
		// exactly medium density shrinks it to 0.7 of the view's text size, and any higher density
		// grows it to 1.2.
		private SpannableString prepareBalanceBtnText(String value) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			SpannableString ss  = new SpannableString(value);
					
			if (dm.densityDpi > DisplayMetrics.DENSITY_LOW) {
				ss = new SpannableString(value);
				if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {			
					ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(), 0);
				} else {
					ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				}
			}
			return ss;
		}			
		
		
	};
	
	/**
	 * Implementation of {@link IBalanceHandler.IBalanceListener}
	 * interface. Listens for balance and bonus events
	 * of the balance handler.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
			
		// Errors are ignored, so the balance view keeps the last value it showed.
		@Override
		public void onError() {
		}
			
		@Override
		public void onBalance(Balance balance) {						
			// Going through mHandler keeps the TextView update on the main thread, whatever thread
			// calls onBalance.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
		}
			
		@Override
		public void onBonus(final CopyOnWriteArrayList<BonusItem> items) {
			// Posting a Runnable moves the view rebuild to the main thread. The list is
			// copy-on-write, so setupBonus iterates over a snapshot even if the list changes
			// meanwhile.
			mHandler.post(new Runnable() {
					
				@Override
				public void run() {
					setupBonus(items);
				}
			});			
		}

		};
				
	/**
	 * Rebuilds the bonus rows from scratch: removeAllViews first stops repeated onBonus callbacks
	 * from piling up duplicate rows. An empty list shows mBonusEmpty instead. checkBonus hides the
	 * whole mBonusSection on every onResume.
	 */
	final void setupBonus(CopyOnWriteArrayList<BonusItem> items) {
		mBonusItemsSection.removeAllViews();
		LayoutInflater vi = getLayoutInflater();
		for (BonusItem bonusItem : items) {
			View itemLayout = vi.inflate(R.layout.bonus_list_row, null);
			TextView bonusMinDesc = (TextView)itemLayout.findViewById(R.id.bonus_min_desc);
			TextView bonusMinLeft = (TextView)itemLayout.findViewById(R.id.bonus_min_left);
			bonusMinDesc.setText(bonusItem.description);
			// The minutes count is passed as a string argument to the account_left format, so 30
			// minutes fills the placeholder with "30".
			bonusMinLeft.setText(getString(R.string.account_left, String.valueOf(bonusItem.minutes)));
			mBonusItemsSection.addView(itemLayout);
		}
		if (items.size()>0) {
			mBonusEmpty.setVisibility(View.GONE);
		} else {
			mBonusEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	private void parseBalanceAndSet(String balance) {
		mBalanceText.setText(balance);		
	}




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initLayoutWidgets, whose findViewById calls would
		// otherwise return null.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.recharge_list);
		
		// Stored so the anonymous click listeners can start activities with this activity as
		// context.
		mContext = this;

		// Must run before the final mPay.queryForItems call, which would otherwise use a null
		// mPay.
		initGooglePay();
		
		initLayoutWidgets();

		// With the fixed flags below (in-app false, web true), this always takes the web-payments
		// branch, so setupInAppPayments is not reached and mPaymentProvider stays null.
		if (inAppPaymentsEnabled()){
			setupInAppPayments();				
		} else if (webPaymentsEnabled()) {			
			setupWebPayments();
		} else if (webPaymentsDisabled()) { 
			disabledWebPayments();
		}

		// setup bonus service
		setupGetMoreBonus();		
		
		// get list of recharge amounts from the server
		mPay.queryForItems();
	}
	
	private void initGooglePay() {
		mPay = new GooglePay(this);
		// Setting the package makes the bind intent explicit, which newer Android versions require
		// for bindService. A successful connection triggers GooglePay's onServiceConnected, which
		// stores mService and replays owned purchases.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Logs the boolean bindService result; false means no billing service was found, and
		// mPay.mService then stays null.
		Log.d("RechargeActivity google service bind result: " + getApplicationContext().bindService(serviceIntent, mPay.mServiceConn, Context.BIND_AUTO_CREATE)); 

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the bonus section is hidden each time the screen comes back.
		checkBonus();
	}

	private void setupWebPayments() {
		mWebPaymentRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Web top-up is handled in the separate TopUpPopUp activity.
				openWebPayments();
			}
		});		
	}

	private void disabledWebPayments() {
		mWebPaymentRow.setVisibility(View.GONE);
	}

	private boolean webPaymentsDisabled() {
		return false;
	}

	final void openWebPayments() {
		Intent i = new Intent(this, TopUpPopUp.class);
		startActivity(i);
	}

	private boolean webPaymentsEnabled() {
		return true;
	}

	/**
	 * Because this returns false, the provider checks in onStart, onStop and onDestroy only act if
	 * this value changes.
	 */
	private boolean inAppPaymentsEnabled() {
		return false;
	}

	/**
	 * Waits for SIP registration before touching the provider. If SIP is not registered, the
	 * dialog's OK button closes the screen. Otherwise the observer is registered before the
	 * support check, and its onPaymentSupported callback loads the amount list.
	 */
	private void setupInAppPayments() {
		// disable google package till SIP will be registered
		if (!VippieApplication.getSipManager().isRegistered()) {
			showDialog(DIALOG_SIP_NOT_REGISTERED);
		} else {
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			mPaymentProvider.setAction(PaymentAction.RECHARGE);				
			if (!mPaymentProvider.isPaymentsSupported()) {
				// A dialog is shown when payments are unsupported, but the provider stays
				// registered until onStop or onDestroy.
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}			
		}				
	}

	private void setupGetMoreBonus() {
		mGetMoreRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openGetMoreWebsite(mContext);				
			}
		});
	}

	/**
	 * Static so any screen can open the bonus page with its own Context.
	 */
	public static void openGetMoreWebsite(Context mContext) {
		mContext.startActivity(new Intent(mContext, BonusGetActivity.class));		
	}

	private void initLayoutWidgets() {		
		// hide top bar and recharge list at startup
		mTopbar = findViewById(R.id.top_bar);
		// Hidden at startup, like the recharge list below; getting the amount list only sets the
		// adapter and does not change visibility.
		mTopbar.setVisibility(View.GONE);
		
		
		mRechargeList = (LinearListView)findViewById(R.id.recharge_list);
		mRechargeList.setVisibility(View.GONE);

		
		mWebPaymentRow = (TextView)findViewById(R.id.row_web_payments);
		mWebPaymentRow.setVisibility(View.VISIBLE);
		mGetMoreRow = (TextView)findViewById(R.id.row_get_more);
		mBonusSection = (LinearLayout) findViewById(R.id.bonus_section);
		mBonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
		mBonusEmpty = (TextView)findViewById(R.id.bonus_empty_text);

		// get display widget for balance
		mBalanceText = (TextView)findViewById(R.id.recharge_balance);
		// retrieve handler of the balance
		// the GUI MUST ALWAYS manage the instance of handler of the balance by itself
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		// A cached balance is shown at once, so the view is not empty while the refresh below is
		// in flight.
		if (mBalanceHandler!=null) {
			mBalanceHandler.registerListener(mBalanceListener);
			Balance balance = mBalanceHandler.getCurrentBalance();
			if (balance!=null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));				
			}
		}
		// This message is queued after any MSG_SET_BALANCE above, so the cached value is shown
		// first and the fresh value replaces it when onBalance fires.
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
		
		/* The whole section "Getting". Use for modules: Phone numbers, Plans, Rates, Transfer et. c.
		 * 
		   */
		mPlans = (LinearLayout)findViewById(R.id.row_plans);		
		mNumbers = (LinearLayout)findViewById(R.id.row_numbers);
		mRates = (LinearLayout)findViewById(R.id.row_rates);
		mTransfer =(LinearLayout) findViewById(R.id.row_transfer);		
		mMobileTopUp = (LinearLayout)findViewById(R.id.row_mobile_topup);
	
				
		mOffers = (TextView)findViewById(R.id.offers);
		setupNumbersRow();
		setupPlansRow();
		setupRatesRow();
		setupTransfer();
		setupMobileTopUp();
		setupOffersLabel();
	
		
	}

	

	private void checkBonus() {
		// Hides the whole bonus section, including any rows setupBonus has already added.
		mBonusSection.setVisibility(View.GONE);
	}

	private void setupOffersLabel() {
		mOffers.setVisibility(View.VISIBLE);	
	}

	private void setupPlansRow() {
		mPlans.setVisibility(View.VISIBLE);
		mPlans.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PlansFragmentActivity.class);
				startActivity(intent);
			}	
						
		});

	}

	/**
	 * Each setup method below sets its row's visibility and click target. Rates keeps its layout
	 * visibility, and mobile top-up is always hidden.
	 */
	private void setupNumbersRow() {
		mNumbers.setVisibility(View.VISIBLE);
		mNumbers.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {				
				startActivity(new Intent(getApplicationContext(), DidActivity.class));
			}	
						
		});

	}

	private void setupRatesRow() {
		mRates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RatesActivity.class));
				
			}	
						
		});
	}

	private void setupTransfer() {
		mTransfer.setVisibility(View.VISIBLE);
		mTransfer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountFragmentActivity.this, TransferActivity.class);
				startActivity(intent);
				
			}	
						
		});		
	}

	private void setupMobileTopUp() {
		mMobileTopUp.setVisibility(View.GONE);			
	}


	/**
	 * Corresponds for executing action depending on
	 * clicked element from list of items to buy
	 * @param position clicked position
	 */
	final void requestPurchaseOnItemClick(int position) {        		    	
		// The adapter is null until the amount list has loaded, and a click before that does
		// nothing.
		ChargeAmountsAdapter activityAdapter = ((ChargeAmountsAdapter)mRechargeList.getAdapter());
		if (activityAdapter!=null) {
			RechargeAmount item = activityAdapter.getItem(position);
			if (item!=null) {
				// The product id depends on the balance's currency code, so with no balance known
				// yet the click is dropped. The id for currency code X comes from
				// item.getProductId(X).
				Balance balance = mBalanceHandler.getCurrentBalance();
				if (balance!=null) {
					String productId = item.getProductId(balance.getCurrencyCode());
					Log.d("AccountFragmentActivity Purchase id: " + productId);					
					// Starts BuyItemAsyncTask, which gets a transaction id from the server and
					// then opens the Play purchase flow.
					mPay.buyItem(productId);
				}
			}			
		}	
	}	


	@Override
	protected void onStart() {
		super.onStart();
		// The observer is re-registered on start and removed on stop, pairing with the
		// registration in setupInAppPayments.
		if (mPaymentProvider!=null) {
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPaymentProvider!=null) {
			mPaymentProvider.unregisterObserver();			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops balance callbacks from posting into a destroyed activity,
		// and nulling the field keeps later uses in this class from reaching the handler.
		if (mBalanceHandler!=null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}		
		if (mPaymentProvider!=null) {
			mPaymentProvider.close();			
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(getString(R.string.billing_cannot_connect_title), getString(R.string.billing_cannot_connect_message, mAccountType));
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.billing_not_supported_message));
			break;
		case DIALOG_SIP_NOT_REGISTERED:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.regstate_default_error));
			break;		
		default:
			dialog = null;
		}
		return dialog;			
	}	
	
	// Handles the result of the Google Play purchase flow (request code 1001):
	// finalizes the transaction on the own server and consumes the purchase.
	  @Override
	  protected void onActivityResult(int requestCode, int responseCode, final Intent data) {
	    // 1001 is the request code BuyItemAsyncTask passes to startIntentSenderForResult for the
	    // Play purchase flow.
	    if (requestCode == 1001) {
	           
	    	final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	    	final String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    	
	        // Only a successful purchase is processed; cancel and error results fall through with
	        // nothing done.
	        if (responseCode == RESULT_OK) {
	            try {        			
	    			// The purchase JSON gives the purchaseToken needed for consumption, while the
	    			// raw JSON and its signature go to the server unchanged.
	    			JSONObject jsonObj = new JSONObject(signedData);
	    			String token = jsonObj.getString("purchaseToken");	    			     			    			
	    			
	    			// Finalization blocks on an HTTP call, so it runs off the main thread.
	    			Thread t1 = new Thread(new Runnable() {
	    				@Override
	    				public void run() {		
	    					finalizeTransactionOnRemoteServer(signedData, dataSignature);							
	    				}
	    			});
	    			t1.start();	    			    			    		    			
	    			// Consumption starts right away, in parallel with server finalization and not
	    			// after it; GooglePay runs it on its own thread.
	    			mPay.consumePurchase(token);	    			    			
	    			
	    		} catch (JSONException e) {
	    			// If the purchase JSON cannot be parsed, neither finalization nor consumption
	    			// starts.
	    			e.printStackTrace();
	    		}
	        }
	        
	    }
	  }

		/**
		 * Finalize transaction of current purchase on remote server.
		 * If successful returns notification ids to be sent to Google Checkout,
		 * in case of failure will log into console.
		 * 
		 * Warning! this method is executed in synchronous mode,
		 * must to be called in separate VM thread
		 * @param purchaseData purchase data JSON obtained from Play Google Store
		 * @param dataSignature signature of purchase data
		 */
		final List<String> finalizeTransactionOnRemoteServer(String purchaseData, String dataSignature) {
			// Collects the notificationId of every result whose status is "0"; failed results are
			// only logged.
			List<String> bookedOrders = new ArrayList<String>();
			
			FinalizeTransactionTask task =  new FinalizeTransactionTask(this, this);			
			// runInSyncMode blocks the calling thread until the HTTP response arrives, which is
			// why callers use a worker thread.
			HttpActionResponse actionResponse = task.runInSyncMode(new GooglePaymentFinalize(purchaseData, dataSignature));	
			if (HttpActionResponse.Status.OK.equals(actionResponse.getStatus())) {
				// handle OK response
				String[] results = actionResponse.getResults();
				// On an OK status with null results, nothing is parsed and no balance refresh is
				// requested.
				if (results!=null) {
					// The balance refresh is requested before the results are parsed, so it
					// happens even if parsing fails.
					mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
					// parse JSON data.orderId
			        try {
			        	// Each result is a JSON string with status, notificationId and orderId
			        	// fields; a failed result also needs a message field.
			        	for (String result : results) {
			        		JSONObject jsonObj = new JSONObject(result);
				        	
				            String status = jsonObj.getString("status");

				            String notificationId = jsonObj.getString("notificationId");
				            String orderId = jsonObj.getString("orderId");
				        	if ("0".equals(status)) {
				        		// book notification for send to google checkout
				        		bookedOrders.add(notificationId);
				        		Log.d(String.format(
				        				"BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s", 
				        				orderId, notificationId));				        				 			        		
				        	} else {
				        		// just for log reason
				        		Log.d(String.format(
				        				"BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s", 
				        				orderId, notificationId, status, jsonObj.getString("message")));
				        	}			            
			        	}			       
			        }
			        catch (JSONException e) {
			            Log.e("BillingService: problem with parsing response", e);					            	           
			        } 

				}						
			} else {				
				// The balance is refreshed on a failed finalization too, so the shown value
				// matches the server.
				mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);				
				// log errors
				Log.w("BillingService.FinalizeTransaction FAILED");				
			}	
			
			return bookedOrders;
		}

		@Override
		protected void onPause() {
		    // Unbinding only when finishing keeps the billing connection across rotation or
		    // backgrounding. Errors from unbind are swallowed so super.onPause still runs.
		    if (isFinishing() && mPay!=null) {
		    	try {
					mPay.unbind();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }		
			super.onPause();
		}

		/**
		 * Builds a warning dialog that cannot be cancelled, and whose OK button finishes the
		 * activity. A null title is left out.
		 */
		private Dialog createDialog(String title, String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (title!=null) {
				builder.setTitle(title);
			}

			builder.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(message)
			.setCancelable(false)            
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			return builder.create();
		}

		@Override
		public String getName() {
			return getString(R.string.account_title);
		}

}
