/*
 * Lets the user pick a contact and send part of their balance to that contact's login through a
 * JSON-RPC request. Picking a contact through ContactPickerForTransfer fills mLogin and enables
 * the send button. The send click parses the amount, shows a progress dialog and calls transfer,
 * which builds and posts the "BalanceTransfer.Do" request on background threads. The reply, or an
 * empty or null JSONObject on failure, is passed back through mHandler to the main thread. There
 * showResponseInfo dismisses the dialog, shows a toast and, on success, refreshes the balance and
 * finishes the activity.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.http.FastPostHttpUserAuth;

public class TransferActivity extends VippieActionBarActivity {

	private static final int REQUEST_CODE_PICK_CONTACT = 10001;

	private static final int HANDLE_RESPONSE = 0;
	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread even though handleResponse is called from worker threads; dismissing mProgress here
	 * ends the wait started by the send click.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLE_RESPONSE:
				if (mProgress != null) {
					mProgress.dismiss();
				}
				showResponseInfo((JSONObject) msg.obj);
				break;
			}
		};
	};

	private static final String AMOUNT = "amount";
	private static final String PASSWORD = "fromPassword";
	private static final String TO_LOGIN = "toLogin";
	private static final String FROM_LOGIN = "fromLogin";

	private LinearLayout mSelect;
	private TextView mContact;
	private LinearLayout mSendBtn;
	EditText mEditTextAmount;
	String mAmount;
	String mLogin;
	private boolean isNumberValid = false;
	
	private final static String INTERNAL_ERROR = "[-10]";
    private final static String DESTINATION_NOT_SUPPORTED = "[-2]";
    private final static String TRANSFER_TOO_BIG = "[-4]"; // Amount too big
    private final static String TRANSFER_OK = "[0]";
	/**
	 * Only the first entry is read, as the default mAmount set in onCreate before any send.
	 */
	private static final int[] mAmountArray = new int[] { 1, 5, 10 };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_transfer);
		mAmount = String.valueOf(mAmountArray[0]);
		initWidgets();
	}
	
	
    @Override
    public String getName() {
        return getString(R.string.account_transfer);
    }
	
	private void initWidgets() {
		
		mSelect = (LinearLayout) findViewById(R.id.transfer_select_btn);
		mContact = (TextView) findViewById(R.id.transfer_contact);
		mEditTextAmount = (EditText) findViewById(R.id.transfer_amount_editText);
		mSendBtn = (LinearLayout) findViewById(R.id.transfer_send_btn);
		
		// Stays disabled until handleContactPicked finds a buddy phone for the picked contact.
		mSendBtn.setEnabled(false);
		
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a picked login the click does nothing; input parseInt rejects, such as
				// "" or "1.5", returns silently with no dialog and no message.
				if (mLogin != null) {
					int amount;
					try {
						amount = Integer.parseInt(mEditTextAmount.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					mProgress = new ProgressDialog(TransferActivity.this);
					mProgress.setTitle(R.string.please_wait);
					mProgress.show();
					// Stores the parsed value rather than the raw text, so input "007" is sent and
					// later shown as "7".
					mAmount = String.valueOf(amount);
					transfer(String.valueOf(amount));
				}
			}
		});

		mSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPickContactActivity();
			}
		});
		
	}
	
	/**
	 * A new dialog is made for each send; it is dismissed by the response handler or when the
	 * activity pauses.
	 */
	ProgressDialog mProgress;
	@Override
	protected void onPause() {
		super.onPause();
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}
	
	final void startPickContactActivity() {
		startActivityForResult(getStartPickContactForFreeMsgIntent(), REQUEST_CODE_PICK_CONTACT);
	}

	public Intent getStartPickContactForFreeMsgIntent() {
		return new Intent(this, ContactPickerForTransfer.class);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				handleContactPicked(data);
			}
			break;
		}
	}
	
	private void handleContactPicked(Intent data) {
		// The picker returns the id under "contactId"; a missing extra yields 0.
		Long contactID = data.getLongExtra("contactId", 0);
		Contact contact  = ContactsDAOProvider.getProvider().fetchByContactId(contactID);
		if(contact.getFirstBuddyPhone()!=null) {			
			mContact.setVisibility(View.VISIBLE);
			// The user part of the contact's first buddy phone becomes the transfer target used in
			// the request's targetLogin.
			mLogin = contact.getFirstBuddyPhone().getUser();
			mContact.setText(String.format(getString(R.string.transfer_text_to), mLogin));
			isNumberValid = true;
			enableButton();
		} else {
			mContact.setVisibility(View.GONE);
			com.jalvatra.util.Log.w("No uri in activity result!");
		}
	}
	
	private void enableButton() {
		if (isNumberValid) {
			mSendBtn.setEnabled(true);
		} else {
			mSendBtn.setEnabled(false);
		}
	}


	final void transfer(final String amount) {
		
		// The outer thread reads settings and builds the body, and a nested thread performs the
		// post, so no network or settings work runs on the UI thread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				String password = null;
		        String username = null;
				
				Settings s = VippieApplication.getSettings();
				
		        try {
					password = s.getPassword();
					username = s.getUserName();
				} catch (Exception e1) {
					Log.e(e1);
				}
				
				
				// JSON-RPC 2.0 envelope; with mLogin "123" and amount "5" the body is
				// {"jsonrpc":"2.0","id":"1","method":"BalanceTransfer.Do","params":{"targetLogin":"123","amount":"5"}},
				// the amount being sent as a string.
				JSONObject creditTransferFormatted = new JSONObject();
		        try {
		            creditTransferFormatted.put("jsonrpc", "2.0");
		            creditTransferFormatted.put("id", "1");
		            creditTransferFormatted.put("method", "BalanceTransfer.Do");
		            
		            JSONObject params = new JSONObject();
		            params.put("targetLogin",mLogin);
		            params.put("amount",amount);
		            
		            creditTransferFormatted.put("params", params);
		        } catch (JSONException e) {
		        	Log.e(e);
		        }
		        
				final FastPostHttpUserAuth action = new FastPostHttpUserAuth();
				try {
					final StringEntity entity = new StringEntity(creditTransferFormatted.toString());

					new Thread(new Runnable(){

						@Override
						public void run() {

							try {
								// Any exception from the post is mapped to an empty JSONObject,
								// which showResponseInfo reports as a failure with the
								// unknown-reason text.
								String response = action.requestWithEntity(entity, "");
								JSONObject json = convertToJson(response);
								handleResponse(json);
							} catch (IOException e) {
								handleResponse(new JSONObject());  
								Log.e(e);
						        
							} catch (Exception e) {
								handleResponse(new JSONObject());
								Log.e(e);
							}
						}}).start();
				
				} catch (Exception e) {
					Log.e("Error transfering balance", e);
				}
				
			
			}}).start();
		
	}
	
	/**
	 * Returns null for a null response or for text that is not a JSON object; showResponseInfo
	 * then shows the transfer_error reason.
	 */
	final JSONObject convertToJson(String response) {

		JSONObject json = null;
		try {
			if (response == null) {
				return null;
			}
			json = new JSONObject(response);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Wraps the response, which may be null, in a HANDLE_RESPONSE message so it is processed on
	 * the main thread.
	 */
	final void handleResponse(JSONObject response) {
		final Message message = mHandler.obtainMessage(HANDLE_RESPONSE, response);
		mHandler.sendMessage(message);
	}
	
	/**
	 * Asks the features manager's balance handler to refresh; skipped when no handler is set.
	 */
	public void refreshBalance() {
		IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (balanceHandler != null) {
			balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
		}
	}
	
	/**
	 * Success needs a boolean "result" of true, e.g. {"result":true}; anything else is a failure
	 * whose reason is error.message when present, so {"error":{"message":"X"}} formats the failure
	 * template with "X", and {} uses the unknown-reason string.
	 */
	final void showResponseInfo(JSONObject jsonResponse) {

		if (jsonResponse != null && jsonResponse.optBoolean("result", false)) {
			String successInfo = getString(R.string.transfer_balance_success);
			String alertMsg = successInfo + mAmount;
			showToastMsg(alertMsg);
			refreshBalance();
			closeActivity();
		} else {
			String errorTemplate = getString(R.string.transfer_balance_failed);
			String alertMsg;
			if (jsonResponse != null) {
				JSONObject errorName = jsonResponse.optJSONObject("error");
				String reason = getString(R.string.transfer_balance_reason_unknown);
				if (errorName != null) {
					reason = errorName.optString("message", reason);
				}
				alertMsg = String.format(errorTemplate, reason);
			} else {
				alertMsg = String.format(errorTemplate, getString(R.string.transfer_error));
			}

			showToastMsg(alertMsg);
		}
	}
	
	protected void closeActivity() {
		finish();
	}
	
	private void showToastMsg(final String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}
}
