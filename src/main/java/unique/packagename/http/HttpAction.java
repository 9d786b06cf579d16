/*
 * Defines a fixed set of HTTP calls as enum constants. Each constant supplies its URL, verb,
 * optional body and headers, plus a parser that turns the reply text into an HttpActionResponse.
 * The methods mirror IHttpAction: getUrl, getHttpMethod, getRequestBody and getHeaders describe
 * the request, and getActionResponse interprets the body that comes back. Each constant is a
 * single shared instance, so the two fields held by Balance are shared by every caller. The
 * private static helpers at the bottom interpret the common status/message JSON reply and wrap
 * JSON parse failures as FAIL responses.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;

public enum HttpAction implements IHttpAction {
    /**
     * Fetches a transaction id with a GET carrying an empty string entity; success needs both
     * status "0" and a non-empty "nonce" in the JSON reply.
     */
    GooglePaymentId {
        @Override
        public final String getUrl() {
            return String.format("%s%s", "https://payments.example/osand/", "android.start");
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            JSONObject obj;
            try {
                obj = new JSONObject(msg);
                // The reply must first pass the shared status check; a non-"0" status returns FAIL
                // with null results, and the nonce is never read.
                HttpActionResponse status = getStatusFromResponse(name(), obj, R.string.billing_missing_transaction_id);
                if (HttpActionResponse.Status.OK.equals(status.getStatus())) {
                    // optString yields an empty string rather than null for a missing key, so the
                    // emptiness test is what turns {"status":"0"} without a nonce into FAIL;
                    // {"status":"0","nonce":"abc"} gives OK with results {"abc"}.
                    String givaxTransactioId = obj.optString("nonce");
                    boolean isObject = (givaxTransactioId != null);
                    boolean contentCorrect = !"".equals(givaxTransactioId);
                    if (isObject & contentCorrect) {
                        status = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{givaxTransactioId});
                    } else {
                        status = new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
                    }
                }
                return status;
            } catch (JSONException e) {
                // Malformed JSON ends here as FAIL carrying the JSONException.
                return getErrorResponse(e);
            }
        }

        @Override
        public final StringEntity getRequestBody() {
            StringEntity entity = null;
            try {
                // An empty entity is returned rather than null; only the
                // UnsupportedEncodingException branch leaves it null.
                entity = new StringEntity("");
            } catch (UnsupportedEncodingException e) {
                Log.e(e);
            }
            return entity;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }

    },

    /**
     * Posts a JSON body to the finalize endpoint; status "0" gives OK with the message as the only
     * result, and any other status gives AUTH_FAIL with the message as the failure reason.
     */
    AmazonPayment {
        @Override
        public final String getUrl() {
            return String.format("%s%s", "https://payments.example/osand/", "Amazon.finalize");
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            JSONObject obj;
            try {
                obj = new JSONObject(msg);
                HttpActionResponse response;
                // getString, unlike optString, throws when a key is missing, so a reply lacking
                // "status" or "message" becomes FAIL through getErrorResponse.
                String status = obj.getString("status");
                String message = obj.getString("message");
                if ("0".equals(status)) {
                    response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{message});
                } else {
                    response = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, message, null);
                }
                return response;
            } catch (JSONException e) {
                return getErrorResponse(e);
            }
        }

        @Override
        public final StringEntity getRequestBody() {
            // Body is a JSON object with purchaseToken and userId keys; either exception is logged
            // and null is returned.
            JSONObject obj = new JSONObject();
            StringEntity entity = null;
            try {
                obj.put("purchaseToken", "");
                obj.put("userId", "");
                entity = new StringEntity(obj.toString());
            } catch (JSONException e) {
                Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
            } catch (UnsupportedEncodingException e1) {
                Log.e(e1);
            }
            return entity;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Queries the balance from a URL template kept in settings; the template itself decides
     * between GET and POST.
     */
    Balance {
        // Set only by getUrl, so getRequestBody and getHttpMethod answer correctly only after
        // getUrl has run; because the constant is one shared instance, concurrent callers see each
        // other's values.
        private boolean isGet = false;
        private String balanceUrl;

        @Override
        public final String getUrl() {
            AndroidSettings settings = VippieApplication.getSettings();
            String user = settings.getUserName();
            String password = settings.getPassword();
            balanceUrl = settings.getEditor().get("settings_key_balance_url").getValue();
            isGet = balanceUrl.contains("?");
            // Placeholders are replaced with the raw setting values, and String.replace replaces
            // every occurrence of each.
            balanceUrl = balanceUrl.replace("@user@", user).replace("@password@", password);
            return balanceUrl;
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            // The raw body is passed through unparsed as the single result.
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{msg});
        }

        @Override
        public final StringEntity getRequestBody() {
            // The POST form is pin=<user name>&f=getClientBalance; GET requests carry no body, so
            // null is returned for them.
            if (!isGet) {
                final int COUNT = 2;
                List<NameValuePair> params = new ArrayList<>(COUNT);
                AndroidSettings settings = VippieApplication.getSettings();
                String user = settings.getUserName();
                params.add(new BasicNameValuePair("pin", user));
                params.add(new BasicNameValuePair("f", "getClientBalance"));
                try {
                    return new UrlEncodedFormEntity(params);
                } catch (UnsupportedEncodingException e) {
                    Log.e("Cannot create Entity", e);
                }
            }
            return null;
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return isGet ? HttpMethod.GET : HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Posts without a body to the balance path on the server chosen by the servers provider, and
     * returns the raw reply text as the single result.
     */
    ResellerBalance {
        @Override
        public final String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/balance.ashx");
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{msg});
        }

        @Override
        public final StringEntity getRequestBody() {
            return null;
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Same shape as ResellerBalance, but against the rates path.
     */
    ResellerCheckRate {
        @Override
        public final String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/rates.ashx");
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{msg});
        }

        @Override
        public final StringEntity getRequestBody() {
            return null;
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * Parses an XML reply that names a server address, a port and two optional tunnel ports; the
     * request itself is a GET with no body.
     */
    Login {
        @Override
        public final String getUrl() {
            return "";
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            String addressValue;
            NodeList address_nodes;
            String portValue;
            NodeList port_nodes;
            String newTunelProtValue;
            NodeList new_tunnel_port_nodes;
            String sipremoteTunnelPortValue;
            NodeList sip_tunnel__remote_port_nodes;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // features not supported by this parser
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource inOsSour = new InputSource();
                inOsSour.setCharacterStream(new StringReader(msg));
                Document doc = builder.parse(inOsSour);

                // Only the first element of each tag is used, found at any depth, and
                // getTextContent joins all text beneath it.
                address_nodes = doc.getElementsByTagName("address");
                if (address_nodes.getLength() > 0) {
                    Node address_node = address_nodes.item(0);
                    addressValue = address_node.getTextContent();
                } else {
                    addressValue = null;
                }

                port_nodes = doc.getElementsByTagName("port"); // port
                if (port_nodes.getLength() > 0) {
                    Node port_node = port_nodes.item(0);
                    portValue = port_node.getTextContent();
                } else {
                    portValue = null;
                }

                new_tunnel_port_nodes = doc.getElementsByTagName("new_tunnel_port"); // tunnel port
                if (new_tunnel_port_nodes.getLength() > 0) {
                    Node new_tunnel_port_node = new_tunnel_port_nodes.item(0);
                    newTunelProtValue = new_tunnel_port_node.getTextContent();
                } else {
                    newTunelProtValue = null;
                }

                sip_tunnel__remote_port_nodes = doc.getElementsByTagName("sip_new_tunnel_remote_port"); // sip remote tunnel port
                if ((sip_tunnel__remote_port_nodes.getLength() > 0)) {
                    Node sip_tunnel__remote_port_node = sip_tunnel__remote_port_nodes.item(0);
                    sipremoteTunnelPortValue = sip_tunnel__remote_port_node.getTextContent();
                } else {
                    sipremoteTunnelPortValue = null;
                }

                HttpActionResponse resp;
                // Address and port are required, while the two tunnel ports are optional and stay
                // null in the results when absent; e.g. <r><address>h</address><port>80</port></r>
                // gives {"h","80",null,null}.
                if (addressValue != null & portValue != null) {
                    Log.d(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s", addressValue, portValue));
                    resp = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{addressValue, portValue, newTunelProtValue, sipremoteTunnelPortValue});
                } else {
                    Log.d("HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address");
                    IllegalArgumentException illegalArgumentException = new IllegalArgumentException("HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address");
                    resp = new HttpActionResponse(HttpActionResponse.Status.FAIL, illegalArgumentException.getMessage(), illegalArgumentException);
                }
                return resp;

            } catch (Exception e) {
                // Any failure, from parser setup to malformed XML, yields FAIL with the exception
                // attached.
                Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
            }
        }

        @Override
        public final StringEntity getRequestBody() {
            return null;
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    },

    /**
     * GETs the call-through URL stored in settings and returns the raw body as the single result.
     */
    CallThru {
        @Override
        public final String getUrl() {
            return VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_CALL_THRU_URL).getValue();
        }

        @Override
        public final HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{msg});
        }

        @Override
        public final StringEntity getRequestBody() {
            return null;
        }

        @Override
        public final HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }
    };

    /**
     * Returns the text between the first prefix and the next postfix, or null when either is
     * missing. The postfix search starts at the prefix's start, so a postfix found inside the
     * prefix fails the length check. For "a[b]c" with "[" and "]": start is 1, stop is 3, and the
     * result is "b". For "<x>v" with "<x>" and ">": stop 2 is below 3, so null is returned.
     */
    private static String getValue(String str, String prefix, String postfix) {
        String value = null;
        int startIndex = str.indexOf(prefix);

        if (startIndex >= 0) {
            int stopIndex = str.indexOf(postfix, startIndex);
            if (stopIndex >= startIndex + prefix.length()) {
                value = str.substring(startIndex + prefix.length(), stopIndex);
            }
        }
        return value;
    }

    /**
     * Treats status "0" as success, returning OK with an empty results array; anything else,
     * including a missing status (optString gives ""), returns FAIL with null results. Success is
     * logged at debug level, failure at warning level.
     */
    private static HttpActionResponse getStatusFromResponse(String name, JSONObject obj, int errorMessageId) {
        // Log response
        HttpActionResponse response;
        String status = obj.optString("status");
        String message = obj.optString("message");
        if ("0".equals(status)) {
            Log.d(String.format("HttpAction.%s Status: %s, Message: %s", name, status, message));
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[0]);
        } else {
            Log.w(String.format("HttpAction.%s Status: %s, Message: %s", name, status, message));
            response = new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
        }
        return response;
    }

    /**
     * Logs the parse error and wraps it as FAIL with a fixed reason text.
     */
    private static HttpActionResponse getErrorResponse(JSONException e) {
        Log.e("HTTP: Problem with parsing json reqest", e);
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
    }
}
