/*
 * Builds the POST request that uploads the phone book's contacts to the server's contacts
 * endpoint, and turns the server's short reply into a result. getRequestBody packs the user's
 * login and password from Settings, a JSON array made by getContactInJSon, the sync method given
 * to the constructor and a fixed response type into a UTF-8 form body. Only numbers that have a
 * foreign id and are 8 to 14 digits long are sent. getActionResponse treats any reply longer than
 * three characters as success and a shorter one as a numeric failure code.
 */
package unique.packagename.contacts.sync.provider;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

class ContactUploadHttpAction implements IHttpAction {
	
	public static final String TAG = "ContactUploadHttpAction";
	private static final String URL_SUFIX = "/contacts.ashx";
	private List<PhoneBookContact> contacts;
	private String method;

    /**
     * The length limits are exclusive on both sides, so with 15 and 7 isNumberProperLength accepts
     * only numbers of 8 to 14 characters.
     */
    public static int MAX_NUMBER_LENGTH = 15;
    public static Long MAX_NUMBER_AS_LONG = 999999999999999L; // long

    public static int MIN_NUMBER_LENGTH = 7;
    public static Long MIN_NUMBER_AS_LONG = 999999L; // long

    public static final String RESPONSE_TYPE = "http";


	/**
	 * The method string is sent unchanged as the "sm" form parameter.
	 */
	ContactUploadHttpAction(String method, List<PhoneBookContact> contacts){
		this.method = method;
		this.contacts = contacts;
	}
	
	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
	}

	@Override
	public StringEntity getRequestBody() {
		//1. add login & password
		Settings sett = VippieApplication.getSettings();
		// Stays null if the UTF-8 encoding is rejected, so in that case the method returns null
		// rather than a body.
		UrlEncodedFormEntity entity = null;
		try {
			final List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(4);
			urlParameters.add(new BasicNameValuePair("l", sett.getUserName()));
			urlParameters.add(new BasicNameValuePair("p", sett.getPassword()));
			// The contact list travels as one JSON string inside the form field "cl", so the JSON
			// text is form-encoded along with the other fields.
			urlParameters.add(new BasicNameValuePair("cl", getContactInJSon()));
			urlParameters.add(new BasicNameValuePair("sm", method));
			urlParameters.add(new BasicNameValuePair("rp", ContactUploadHttpAction.RESPONSE_TYPE));

			entity = new UrlEncodedFormEntity(urlParameters,"UTF-8");
		
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "",e);
		}

		return entity;
	}
	
	private String getContactInJSon(){
		// A null or empty list, or a JSONException part way through, falls through to the empty
		// array "[]" at the end.
		if(contacts != null && !contacts.isEmpty()){
			try {
				JSONArray arr = new JSONArray();
				for (PhoneBookContact contact : contacts) {
					JSONObject obj = new JSONObject();
					obj.put("id", contact.getContactId());
					obj.put("name", contact.getDisplayName());
					JSONArray numbersArray = new JSONArray();
					Set<Entry<String, PhoneIds>> entrySet = contact.getPhonesMap().entrySet();
					for (Entry<String, PhoneIds> entry : entrySet) {
						final PhoneBookContact.PhoneIds value = entry.getValue();
						// A number is sent only if it has a foreign id of 0 or more and passes the
						// digit and length check; other numbers are dropped, but their contact is
						// still sent, possibly with an empty "numbers" array.
						if(value.getForeignId()>-1 &&
								isProperDigitOnlyNumber(entry.getKey())){
							JSONObject numberJSON = new JSONObject();
							// The number goes out as a JSON number rather than a string; the
							// length check keeps it to at most 14 digits, which fits in a long.
							numberJSON.put("number", Long.parseLong(entry.getKey()));
							// "mark" is 0 when the number has no id of our own (-1) and 1
							// otherwise.
							if(value.getOurId() == -1){
								numberJSON.put("mark", 0);
							}else{
								numberJSON.put("mark", 1);
							}
							numberJSON.put("os", "and");
							numbersArray.put(numberJSON);
						}
		            }
					obj.put("numbers", numbersArray);
					arr.put(obj);
				}
				return arr.toString();
			} catch (JSONException e) {
				Log.e(TAG,"",e);
			}
		}
		// on EMPTY_PHONE_BOOK
		JSONArray arr = new JSONArray();
		return arr.toString();
	}

	/**
	 * Example: "123456789" (9 digits) passes, "+48123456789" fails the digit check and "1234567"
	 * fails the length check.
	 */
	private boolean isProperDigitOnlyNumber( String number ) {
		if( containsOnlyDigits( number ) && isNumberProperLength( number ) )
			return true;
		
		return false;
	}

	private boolean containsOnlyDigits( String number ) {
		return number.matches("[0-9]+");
	}

    private boolean isNumberProperLength( String number ) {
        return ( number.length() > MIN_NUMBER_LENGTH && number.length() < MAX_NUMBER_LENGTH );
    }

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String responseText,	Map<String, String> headers) {
		HttpActionResponse res ;
		// A reply of four or more characters is taken as the success payload; for example "-1"
		// becomes FAIL with code -1, and a short non-numeric reply such as "ok" becomes FAIL with
		// 999.
		if(responseText.length()>3){
			res = new HttpActionResponse(HttpActionResponse.Status.OK, responseText);
		}else{
			try{
				res = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseText));
			}catch(NumberFormatException ex){
				res = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
		return res;
	}

	@Override
	public Map<String, String> getHeaders(Context c) {
		Map<String, String> headers = new HashMap<String, String>();
		// The Authorization header uses a fixed credential pair, not the user's login, which is
		// sent in the body instead.
		String credentials = "and"+":"+"YOUR_API_PASSWORD";
		String encodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
		headers.put("Authorization","Basic " + encodedCredentials);
		return headers;

	}

}
