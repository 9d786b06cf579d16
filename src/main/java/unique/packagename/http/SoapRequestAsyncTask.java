/*
 * Base task that runs one SoapAction off the main thread. The subclass supplies the action through
 * getRequest and receives the outcome in onResponseResult. An optional progress dialog is shown
 * before the call and dismissed after the result or a cancel. A stop message cancels the call
 * after 30 seconds; a cancelled task shows an error alert instead of delivering a result.
 */
package unique.packagename.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {

	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	static final int MSG_STOP = 0;

	/**
	 * Only created when mHasShowProgressDialog is true, and the same flag guards every dismiss, so
	 * it is never touched otherwise.
	 */
	private ProgressDialog progressDialog;
	protected Context mContext;
	private Handler mHandler;
	private boolean mHasShowProgressDialog;
	
	public SoapRequestAsyncTask(Context context, boolean showProgressDialog) {
		super();
		mHandler = new SoapRequestAsyncTaskHandler(this);
		mContext = context;
		mHasShowProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		if(mHasShowProgressDialog) {
			progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.callback_message_connecting));
		}
	}

	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		// The stop message goes to the handler built in the constructor, so it runs on that
		// thread's looper. It is not removed after a normal finish.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		
		SoapAction action = getRequest();
		
        SoapSerializationEnvelope envelope = null; 
        
        SoapObject response = null;
        
		try {
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	        // Marks the envelope for a .NET-style service, as ksoap2 uses this flag to shape the
	        // serialized request.
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(action.getRequest());
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(action.getUrl());
			androidHttpTransport.call(action.getAction(), envelope);
			
			// The reply is handed on unparsed; turning it into values is left to the subclass, for
			// example via the action's parseResponse.
			response = (SoapObject)envelope.getResponse();
			
			return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, response, null);
		} catch (IOException e) {
			Log.w("IOStream problem with connection to remote server", e);
			return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
		} catch (XmlPullParserException e) {
			Log.w("XmlPullParserException problem with connection to remote server", e);
			return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
		}

	}

	protected void onPostExecute(SoapActionResponse result) {
		if(mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
		onResponseResult(result);
	}
	
	/**
	 * After a cancel, for example by the timeout handler, onPostExecute does not run, so
	 * onResponseResult is not called. The dialog is closed and an error alert is shown instead.
	 */
	protected void onCancelled() {
		super.onCancelled();
		if(mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
        connectionTimeoutAlert();
    } 

	/**
	 * Shows a server error alert whose OK button has no listener and just closes it.
	 */
	private void connectionTimeoutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.regstate_error_title);
		builder.setMessage(R.string.regstate_server_error);
		builder.setPositiveButton(R.string.callback_message_ok, null);
		builder.show();
	}
	
	public abstract void onResponseResult(SoapActionResponse soapActionResponse);

	public abstract SoapAction getRequest();



}
