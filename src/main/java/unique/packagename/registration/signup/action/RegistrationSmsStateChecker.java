/*
 * Asks the server for the delivery status of the registration SMS tied to a udid and passes the
 * result to an IRegistrationSmsStateChecker. check posts the udid and waits for the reply on the
 * calling thread. A failed request reports status error with code -1. A reply longer than three
 * characters is parsed as JSON into a RegistrationSmsState. Any other reply produces no callback.
 */
package unique.packagename.registration.signup.action;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

public class RegistrationSmsStateChecker {

	/**
	 * Keys of the JSON reply: c holds the numeric code and s holds the status text.
	 */
	private static final String JSON_RESPONSE_CODE = "c";
	private static final String JSON_RESPONSE_STATUS = "s";
	
	private static final String WS_DEVLIVERY_STATUS_LINK = "/ds.ashx";
	
	private IRegistrationSmsStateChecker mChecker;

	public RegistrationSmsStateChecker(IRegistrationSmsStateChecker checker) {
		mChecker = checker;
	}

	public void check(String udid) {
		final List<NameValuePair> postData = new ArrayList<NameValuePair>(1);
		final NameValuePair paramUdid = new BasicNameValuePair("udid",
				udid);
		postData.add(paramUdid);
		// Starts empty, so after a failed request the length test below is false and the error
		// callback is the only one sent.
		String deliveryStatus = "";
		
		FastPostHttp request = new FastPostHttp();
		try {
			deliveryStatus = request.request(postData, VippieApplication.getWAServersProvider().createUri(WS_DEVLIVERY_STATUS_LINK));
		} catch (Exception e) {
			Log.e("Error sending registration set one request ", e);
			handleResponseAsError(udid);
		}
		
		// Replies of three characters or fewer, such as an empty one, are dropped without a
		// callback.
		if (deliveryStatus.length() > 3) {
			handleDeliveryStatusResponseAsJson(deliveryStatus, udid);
		}

	}
	
	private void handleDeliveryStatusResponseAsJson(String deliveryStatus, String udid) {
		try {
			JSONObject json = new JSONObject(deliveryStatus);
			String statusString = json.getString(JSON_RESPONSE_STATUS);
			// org.json getString also accepts a numeric JSON value and returns its text, so both
			// {"c":3} and {"c":"3"} give code 3.
			int statusCode = Integer.parseInt(json.getString(JSON_RESPONSE_CODE));
			mChecker.onSmsState(udid, new RegistrationSmsState(statusString, statusCode));

		} catch (JSONException e) {
			// A missing key or a reply that is not JSON is only logged, and the checker gets no
			// callback.
			Log.d("RegistrationSmsStateCheck: error or not a JsonObject " + deliveryStatus);
			e.printStackTrace();
		}
	}
	
	private void handleResponseAsError(String udid) {
		mChecker.onSmsState(udid, new RegistrationSmsState("error", -1));
	}

	/**
	 * Value passed to the checker. It holds the server's status text and numeric code, or error
	 * and -1 for a failed request. The constants name the codes a reply may carry, and -1 is not
	 * among them.
	 */
	public class RegistrationSmsState {
		
		public static final int SMS_STATUS_CODE_DELIVERED = 0;
		public static final int SMS_STATUS_CODE_UNKNOWN = 1;
		public static final int SMS_STATUS_CODE_ABSENT_TEMPORARY = 2;
		public static final int SMS_STATUS_CODE_ABSENT_PERMANENT = 3;
		public static final int SMS_STATUS_CODE_BARRED = 4;
		public static final int SMS_STATUS_CODE_PORTABILITY_ERROR = 5;
		public static final int SMS_STATUS_CODE_ANTI_SPAM_REJECT = 6;
		public static final int SMS_STATUS_CODE_BUSY = 7;
		public static final int SMS_STATUS_CODE_NETWORK_ERROR = 8;
		public static final int SMS_STATUS_CODE_ILLEGAL_NUMBER = 9;
		public static final int SMS_STATUS_CODE_INVALID_MESSAGE = 10;
		public static final int SMS_STATUS_CODE_UNROUTABLE = 11;
		public static final int SMS_STATUS_CODE_ILLEGAL_SENDER = 15;

		public static final int SMS_STATUS_CODE_GENERAL_ERROR = 99;
		
		private static final String ERROR_STATUS = "error";

		public int code;
		public String status;

		public RegistrationSmsState(String status, int code) {
			this.code = code;
			this.status = status;
		}

		@Override
		public String toString() {
			String output = "registration state: " + code + " " + status;
			return output;
		}
	}

}
