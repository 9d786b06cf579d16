package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a Play purchase (its data and signature) to the own payments server, which checks it and
 * books the credit. The reply is a JSON array with one {status, notificationId, orderId, message}
 * per order; each becomes one result.
 */
public class GooglePaymentFinalize implements IHttpAction {

	private final String mPurchaseData;
	private final String mSignature;

	public GooglePaymentFinalize(String purchaseData, String signature) {
		mPurchaseData = purchaseData;
		mSignature = signature;
	}

	@Override
	public String getUrl() {
		return String.format("%s%s", "https://payments.example/osand/", "android.finalize");
	}

	@Override
	public HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
		try {
			JSONArray orders = new JSONArray(msg);
			String[] results = new String[orders.length()];
			for (int i = 0; i < results.length; i++) {
				results[i] = orders.getJSONObject(i).toString();
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, results);
		} catch (JSONException e) {
			Log.e("HTTP: Problem with parsing json reqest", e);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
		}
	}

	@Override
	public StringEntity getRequestBody() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("purchaseData", mPurchaseData);
			obj.put("signature", mSignature);
			return new StringEntity(obj.toString());
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("GooglePaymentFinalize: cannot build request", e);
			return null;
		}
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
}
