/*
 * Posts a scanned QR code to the portal as the JSON body {"data": code}. The URL is the portal
 * address from settings followed by "/api/Qr/send". sendQRCode runs the send, JSON parsing and
 * handling on a newly started thread. The outcome is only logged, either as success or with the
 * server's error message, and nothing is returned to the caller.
 */
package unique.packagename.features.qrCode;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.VippieApplication;

/**
 * This class does the send http POST method
 */

class QrLoginConnector {
	private static final String METHOD = "/send";
	private static final String ADDRESS = "/api/Qr" + METHOD;

	final FastPostHttp.FullResponse send(final String qrCode){
		FastPostHttpUserAuth connector = new FastPostHttpUserAuth();
		// The response starts out empty, so a failed request returns an empty response instead of
		// null.
		FastPostHttp.FullResponse response = FastPostHttp.FullResponse.getEmptyResponse();

		try {
			ArrayList<FastPostHttpHeader> headers = new ArrayList<>(1);
			headers.add(new FastPostHttpHeader("content-type", "application/json"));

			JSONObject jsonData = new JSONObject();
			jsonData.put("data", qrCode);

			// The portal base URL is read from settings on every send, and the body is encoded as
			// UTF-8.
			response = connector.requestFullResponse(new StringEntity(jsonData.toString(), "UTF-8"),
					VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_QR_PORTAL_URL).getValue() + ADDRESS, headers);
		} catch (Exception e) {
			// Any failure while building or sending the request is logged, and the empty response
			// is returned.
			Log.d("Vup connector send exception ", e);
		}

        return response;
	}

	void sendQRCode(final String qrCode){
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				FastPostHttp.FullResponse response = send(qrCode);

                Log.d("Vup connector qr send method response: " + response.toString());

				JSONObject result = convertToJson(response.response);
				handleResponse(result);
			}
		};

        // The work runs off the caller's thread, so the network call does not block the UI.
        new Thread(runnable).start();
	}

	final void handleResponse(final JSONObject result){
		if (result == null) {
			return;
		}

		// A missing or non-boolean "result" counts as false, which routes the reply to the error
		// path.
		if (result.optBoolean("result", false)) {
			isResultPassed();
		} else {
			isResultError(result.optJSONObject("error"));
		}
	}

	private void isResultPassed() {
		Log.d("Vup connector qr passed: true");
	}

	private void isResultError(final JSONObject errorObj) {
		// "Unknown" is logged when the error object or its "message" is absent.
		String msg = "Unknown";
		if (errorObj != null) {
			msg = errorObj.optString("message", msg);
		}

        Log.d("Vup connector qr error: " + msg);
	}

	final JSONObject convertToJson(final String response){
		JSONObject result = null;
		// Replies of three characters or fewer, such as "{}", are not parsed and yield null. Parse
		// errors also yield null, and handleResponse ignores a null result.
		if (response.length() > 3) {
			try {
				result = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

        return  result;
	}
}
