/*
 * Builds an authenticated POST for the MobileTopUp.Do method. setRequestBody turns four values
 * into a JSON body, and getHeaders adds HTTP Basic credentials built from the stored user name and
 * password. setRequestBody must run first, since getRequestBody returns the stored entity, which
 * is null until then. The reply body is returned unparsed as the single result.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class HttpTransferDo implements IHttpAction {

    private final String METHOD = "MobileTopUp.Do";
    private StringEntity mRequestBody;
    
    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public HttpActionResponse getActionResponse(String msg,
            Map<String, String> headers) {
        return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{msg});
    }

    @Override
    public StringEntity getRequestBody() {
        return mRequestBody;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String user = settings.getUserName();
        String password = settings.getPassword();

        String credentials = String.format("%s:%s", user, password);
        // NO_WRAP keeps the Base64 text on one line, which a header value needs; e.g. user "u" and
        // password "p" encode "u:p" to "dTpw".
        String basicAuthorization = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
        headers.put("Authorization", basicAuthorization);
        return headers;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
    
    /**
     * bodyParams is read as number, country code, operator id and product id, giving
     * {"id":1,"method":"MobileTopUp.Do","params":{...}} with an empty recipientSmsText. A shorter
     * array throws inside the try, which is logged and leaves any earlier body in place.
     */
    public void setRequestBody(String[] bodyParams) {
        StringEntity params;
        try {
            String number = bodyParams[0];
            String countryCode = bodyParams[1];
            String operatorId = bodyParams[2];
            String productId = bodyParams[3];
            
            JSONObject mainObj = new JSONObject();
            JSONObject paramsObj = new JSONObject();
            mainObj.put("id", 1);
            mainObj.put("method", METHOD);

            paramsObj.put("number", number);
            paramsObj.put("countryCode", countryCode);
            paramsObj.put("operatorId", operatorId);
            paramsObj.put("productId", productId);
            paramsObj.put("recipientSmsText", "");

            mainObj.put("params", paramsObj);
            params = new StringEntity(mainObj.toString());
            mRequestBody = params;
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
